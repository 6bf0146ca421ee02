package com.brarinix.fenrinia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStore;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stores of the data layer, each through the facade that the app uses. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreKeptAndStampTheUpdateTime() {
		SettingsStore settings = SettingsStoreFactory.create(context);
		assertNull(settings.getValue("deviceId"));
		settings.setValue("deviceId", "7");
		settings.setValue("deviceId", "8");
		assertEquals("8", SettingsStoreFactory.create(context).getValue("deviceId"));
		assertTrue(settings.getValue("settingsUpdateTime") != null);
	}

	@Test
	public void devicesAreSavedAndFoundThroughTheStore() throws Exception {
		SettingsStoreFactory.create(context).setValue("deviceId", "7");
		Store store = DeviceManager.getStore(context);
		store.saveJson("7", new JSONObject("{\"deviceName\":\"Ann\"}"));
		store.saveJson("9", new JSONObject("{\"deviceName\":\"Bob\",\"status\":\"w\"}"));
		store.saveJson("9", new JSONObject("{\"deviceName\":\"Bobby\",\"status\":\"w\"}"));

		assertEquals("Ann", DeviceManager.getInstance(context).getDevice().getName());
		assertEquals(2, store.getAll().size());
		List<Device> unread = store.getUnread();
		assertEquals(1, unread.size());
		assertEquals("Bobby", unread.get(0).getName());
		assertEquals(0, store.getByKey("10").getId());
	}

	@Test
	public void alertConfigsAreSavedAndFoundByTheirColumns() {
		RecordRepository alerts = AlertRepository.create(context);
		AlertConfig speed = new AlertConfig();
		speed.setAlertId("12");
		speed.setStatus("a");
		speed.setType("overSpeed");
		speed.setPayload(new JSONObject());
		long id = alerts.save(speed);
		speed.setRowId(0);
		speed.setAlertId("13");
		alerts.save(speed);

		assertEquals("12", alerts.findById(id).getAlertId());
		assertEquals("13", alerts.findByKey("overSpeed").getAlertId());
		assertNull(alerts.findByKey("place"));
		assertEquals(2, alerts.findAll().size());
	}

	@Test
	public void notificationsAreInsertedFoundAndJoinRequestsFiltered() {
		EventRepository events = EventRepositoryFactory.create(context);
		Notification3 join = new Notification3();
		join.setEventType("deviceJoinPermission");
		join.setSenderDeviceId("42");
		join.setStatusPermission("pending");
		long id = events.insert(join);
		Notification3 panic = new Notification3();
		panic.setSeverity("panic");
		events.insert(panic);

		assertEquals("42", events.findById(id).getSenderDeviceId());
		assertEquals(2, events.getAll().size());
		assertEquals(1, events.filterBy(new String[] { "pending" }, "42").size());
		assertEquals(0, events.filterBy(new String[] { "accepted" }, "42").size());
		assertEquals(0, events.filterBy(null, "43").size());
	}

	@Test
	public void notesAreSavedFoundAndListedWhileUnsynced() throws Exception {
		com.brarinix.fenrinia.api.notes.RecordStore notes =
				com.brarinix.fenrinia.api.notes.RecordStoreFactory.create(context);
		NoteRecord note = new NoteRecord();
		note.setNoteKey("k1");
		note.setProperty("description", "milk");
		assertTrue(notes.insertAndRefresh(note) > 0);
		NoteRecord synced = new NoteRecord();
		synced.setNoteKey("k2");
		synced.setStatus("sync");
		notes.insert(synced);

		assertEquals("milk", notes.findByKey("k1").getProperty("description"));
		assertEquals(0, notes.findByKey("k3").getId());
		assertEquals(1, notes.getAll().size());
	}

	@Test
	public void familyMessagesCountPendingAndUnread() {
		RecordStore messages = com.brarinix.fenrinia.api.records.RecordStoreFactory.create(context);
		messages.addRecord(message("received", 0));
		messages.addRecord(message("sent", 0));
		messages.addRecord(message("received", 1));
		messages.addRecord(message("gcm", 0));

		assertEquals(2, messages.getCount());
		assertEquals(1, messages.getUnsentCount());
		assertEquals(2, messages.getRecords().size());
	}

	private static FamilyMessage message(String status, int seen) {
		FamilyMessage message = new FamilyMessage();
		message.setStatus(status);
		message.setSeen(seen);
		message.setMessage("hi");
		return message;
	}
}
