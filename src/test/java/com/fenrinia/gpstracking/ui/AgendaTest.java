package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.calendarview.ZmCalendarView;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.AgendaAdapter;
import com.fenrinia.gpstracking.agenda.AlarmAgendaBroadcastReceiver;
import com.fenrinia.gpstracking.general.ZmApplication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** The agenda editor as the agenda screen's add button and next-event cards open it. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private AgendaDao agenda;

	@Before
	public void setUp() throws Exception {
		SettingsStoreFactory.create(context).setValue("deviceId", "7");
		SettingsStoreFactory.create(context).setValue("accountId", "1234567");
		DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"cfg\":{\"deviceUserType\":\"admin\"},\"deviceName\":\"Ana\"}"));
		agenda = new AgendaDao(context);
		agenda.open();
	}

	private NewAppointmentActivity open(String eventKey) {
		Intent intent = new Intent(context, NewAppointmentActivity.class);
		if (eventKey != null) intent.putExtra("eventKey", eventKey);
		ActivityController<NewAppointmentActivity> controller =
				Robolectric.buildActivity(NewAppointmentActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// open while the family's app versions hold the agenda
		assertFalse(controller.get().isFinishing());
		return controller.get();
	}

	private static void pickDay(View field, Calendar day) {
		field.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((ZmCalendarView) shadowOf(dialog).getView()).setSelectedDate(day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickTime(View field, int hour, int minute) {
		field.performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Calendar daysFromNow(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	private boolean on(Calendar day, String title) {
		for (GroupFilter event : agenda.getEventsOnDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH))) {
			if (title.equals(event.getTitle())) return true;
		}
		return false;
	}

	/** Creates an event on the editor as the agenda's add button opens it; returns its key. */
	private String create(String name, int daysAhead, int hour, int reminder, boolean weekly) {
		NewAppointmentActivity screen = open(null);
		if (weekly) {
			((Spinner) screen.findViewById(R.id.spRepeatType)).setSelection(1);
			((Spinner) screen.findViewById(R.id.spRepeat)).setSelection(1);
		} else {
			pickDay(screen.findViewById(R.id.tvDateFrom), daysFromNow(daysAhead));
			pickTime(screen.findViewById(R.id.tvTimeFrom), hour, 0);
		}
		((Spinner) screen.findViewById(R.id.spNotificationType)).setSelection(reminder);
		((EditText) screen.findViewById(R.id.etNameAgenda)).setText(name);
		shadowOf(screen).clickMenuItem(R.id.action_agenda_save);
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent().getStringExtra("eventKey");
	}

	private static long at(int daysAhead, int hour, int minute) {
		Calendar time = daysFromNow(daysAhead);
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time.getTimeInMillis();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void oneTimeAndWeeklyEventsAppearOnTheirDaysAndTheNearestSetsTheAlarm() {
		create("Swimming", 0, 0, 1, true);
		String dentist = create("Dentist", 2, 10, 3, false);
		// the family's timeline gets the new event's card, keyed by the event
		boolean card = false;
		for (Notification3 event : EventRepositoryFactory.create(context).getAll()) {
			card |= "createAgenda".equals(event.getEventType()) && dentist.equals(event.getJson().optString("eventKey"));
		}
		assertTrue(card);

		assertTrue(on(daysFromNow(2), "Dentist"));
		assertFalse(on(daysFromNow(1), "Dentist"));
		assertFalse(on(daysFromNow(7), "Dentist"));
		assertTrue(on(daysFromNow(7), "Swimming"));
		assertFalse(on(daysFromNow(3), "Swimming"));
		// 15 minutes before the dentist, the earliest reminder to come
		assertEquals(at(2, 9, 45), alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void aWeeklyEventRepeatingForeverSetsItsReminder() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is ten in the morning now, so that noon today is still to come
		int offset = 10 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset < -12 ? offset + 24 : offset)));
		try {
			NewAppointmentActivity screen = open(null);
			((Spinner) screen.findViewById(R.id.spRepeatType)).setSelection(1);
			((Spinner) screen.findViewById(R.id.spRepeat)).setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
			View weekly = screen.findViewById(R.id.llEveryWeekOption);
			pickTime(weekly.findViewById(R.id.tvStartTimeEveryWeek), 12, 0);
			((RadioButton) weekly.findViewById(R.id.rbForever)).setChecked(true);
			((Spinner) screen.findViewById(R.id.spNotificationType)).setSelection(3);
			((EditText) screen.findViewById(R.id.etNameAgenda)).setText("Piano");
			shadowOf(screen).clickMenuItem(R.id.action_agenda_save);
			assertTrue(screen.isFinishing());
			assertEquals(0, agenda.findByEventKey(shadowOf(screen).getResultIntent().getStringExtra("eventKey")).getEndDate().intValue());
			assertEquals(at(0, 11, 45), alarms().peekNextScheduledAlarm().triggerAtTime);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aWeeklyAllDayEventIsSavedFromMidnightToTheDaysEnd() {
		NewAppointmentActivity screen = open(null);
		((Spinner) screen.findViewById(R.id.spRepeatType)).setSelection(1);
		((Spinner) screen.findViewById(R.id.spRepeat)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.CheckBox) screen.findViewById(R.id.chkAllDayEveryWeek)).setChecked(true);
		((EditText) screen.findViewById(R.id.etNameAgenda)).setText("Camp");
		shadowOf(screen).clickMenuItem(R.id.action_agenda_save);
		GroupFilter camp = agenda.findByEventKey(shadowOf(screen).getResultIntent().getStringExtra("eventKey"));
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(camp.getStartTime() * 1000L);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(camp.getEndTime() * 1000L);
		assertEquals("00:00", String.format("%02d:%02d", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
		assertEquals("23:59:59", String.format("%02d:%02d:%02d", end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE),
				end.get(Calendar.SECOND)));
	}

	@Test
	public void theAlarmShowsTheReminderOpeningTheEventAndSetsTheNextOne() throws Exception {
		String dentist = create("Dentist", 2, 10, 3, false);
		String school = create("School", 3, 8, 1, false);
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(at(2, 9, 45), alarm.triggerAtTime);

		new AlarmAgendaBroadcastReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertTrue(shadowOf(shown.get(0)).getContentTitle().toString().contains("Dentist"));
		Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(NewAppointmentActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(dentist, opens.getStringExtra("eventKey"));
		assertEquals(at(3, 8, 0), alarms().peekNextScheduledAlarm().triggerAtTime);

		// a second later (agenda notices are numbered by the second) the next reminder joins it in the tray; each opens its own event
		Thread.sleep(1000);
		new AlarmAgendaBroadcastReceiver().onReceive(context, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		shown = shadowOf(manager).getAllNotifications();
		assertEquals(2, shown.size());
		for (Notification each : shown) {
			String key = shadowOf(each.contentIntent).getSavedIntent().getStringExtra("eventKey");
			assertEquals(shadowOf(each).getContentTitle().toString().contains("Dentist") ? dentist : school, key);
		}
	}

	@Test
	public void editingTheStartTimeMovesTheEventAndItsReminder() {
		String key = create("Dentist", 2, 10, 3, false);
		NewAppointmentActivity screen = open(key);
		assertEquals("Dentist", ((EditText) screen.findViewById(R.id.etNameAgenda)).getText().toString());
		pickTime(screen.findViewById(R.id.tvTimeFrom), 11, 30);
		shadowOf(screen).clickMenuItem(R.id.action_agenda_save);
		assertTrue(screen.isFinishing());

		assertEquals(at(2, 11, 30) / 1000, agenda.findByEventKey(key).getStartTime());
		assertEquals(1, agenda.getEventsOnDate(daysFromNow(2).get(Calendar.YEAR), daysFromNow(2).get(Calendar.MONTH),
				daysFromNow(2).get(Calendar.DAY_OF_MONTH)).size());
		assertEquals(at(2, 11, 15), alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void aStartPastTheEndWithinItsHourMovesTheEnd() {
		NewAppointmentActivity screen = open(null);
		pickDay(screen.findViewById(R.id.tvDateFrom), daysFromNow(2));
		pickTime(screen.findViewById(R.id.tvTimeFrom), 10, 0);
		pickTime(screen.findViewById(R.id.tvTimeTo), 10, 30);
		pickTime(screen.findViewById(R.id.tvTimeFrom), 10, 45);
		((EditText) screen.findViewById(R.id.etNameAgenda)).setText("Dentist");
		shadowOf(screen).clickMenuItem(R.id.action_agenda_save);
		assertTrue(screen.isFinishing());
		assertEquals(at(2, 10, 45) / 1000, agenda.findByEventKey(shadowOf(screen).getResultIntent().getStringExtra("eventKey")).getStartTime());
	}

	@Test
	public void deletingAnEventWaitsForTheConfirmation() {
		String key = create("Dentist", 2, 10, 3, false);
		NewAppointmentActivity screen = open(key);
		screen.findViewById(R.id.btnDelete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(on(daysFromNow(2), "Dentist"));

		screen.findViewById(R.id.btnDelete).performClick();
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertFalse(on(daysFromNow(2), "Dentist"));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void anEventWithAnEmptyNameIsRefused() {
		NewAppointmentActivity screen = open(null);
		((EditText) screen.findViewById(R.id.etNameAgenda)).setText("  ");
		shadowOf(screen).clickMenuItem(R.id.action_agenda_save);
		assertFalse(screen.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(agenda.getEventsOnDate(daysFromNow(0).get(Calendar.YEAR), daysFromNow(0).get(Calendar.MONTH),
				daysFromNow(0).get(Calendar.DAY_OF_MONTH)).isEmpty());
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void theAgendaScreenShowsEachDaysEventsTheNextOnesAndAdds() {
		create("Dentist", 2, 10, 3, false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.openFragment(new AgendaFragment(), false);
		shadowOf(Looper.getMainLooper()).idle();

		ListView days = main.findViewById(R.id.lvAgenda);
		AgendaAdapter adapter = (AgendaAdapter) days.getAdapter();
		assertTrue(shows(adapter.getView(adapter.centerPosition + 2, null, days), "Dentist"));
		assertFalse(shows(adapter.getView(adapter.centerPosition + 1, null, days), "Dentist"));
		ViewGroup next = main.findViewById(R.id.llNextEvents);
		assertEquals(1, next.getChildCount());
		assertTrue(shows(next, "Dentist"));

		main.findViewById(R.id.fabAddAgenda).performClick();
		assertEquals(NewAppointmentActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aChildEditsOnlyItsOwnEventsAndAParentAll() throws Exception {
		String own = create("Dentist", 2, 10, 3, false);
		GroupFilter theirs = new GroupFilter();
		theirs.setEventKey("theirs1");
		theirs.setOwnerId("8");
		theirs.setAppointmentName("Football");
		theirs.setScheduleType(4);
		theirs.setStartTime((int) (at(2, 17, 0) / 1000));
		theirs.setEndTime((int) (at(2, 18, 0) / 1000));
		theirs.setRangeStart((int) (at(2, 0, 0) / 1000));
		theirs.setRangeEnd((int) (at(2, 23, 59) / 1000));
		theirs.setNotificationType(0);
		theirs.setParticipantIds(Arrays.asList("7"));
		agenda.saveWithOptions(theirs, true, true);
		DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"cfg\":{\"deviceUserType\":\"child\"},\"deviceName\":\"Ana\"}"));
		ZmApplication.refreshUserTypes();
		try {
			assertFalse(MessageRepositoryFactory.create(context).isAllowed(agenda.findByEventKey("theirs1")));
			assertTrue(MessageRepositoryFactory.create(context).isAllowed(agenda.findByEventKey(own)));
			NewAppointmentActivity editor = open("theirs1");
			assertFalse(editor.findViewById(R.id.etNameAgenda).isEnabled());
			assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.action_agenda_save).isVisible());
			assertEquals(View.GONE, editor.findViewById(R.id.btnDelete).getVisibility());

			Intent intent = new Intent(context, ViewEventActivity.class).putExtra("eventKey", "theirs1");
			ViewEventActivity view = Robolectric.buildActivity(ViewEventActivity.class, intent).setup().get();
			assertEquals("Football", ((TextView) view.findViewById(R.id.tvEventNameLabel)).getText().toString());

			DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"cfg\":{\"deviceUserType\":\"parent\"},\"deviceName\":\"Ana\"}"));
			assertTrue(MessageRepositoryFactory.create(context).isAllowed(agenda.findByEventKey("theirs1")));
		} finally {
			DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"cfg\":{\"deviceUserType\":\"admin\"}}"));
			ZmApplication.refreshUserTypes();
		}
	}
}
