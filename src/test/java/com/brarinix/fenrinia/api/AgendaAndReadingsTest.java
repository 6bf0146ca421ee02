package com.brarinix.fenrinia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Readings and agenda events of this device, whose id is in the "deviceId" setting. */
@RunWith(RobolectricTestRunner.class)
public class AgendaAndReadingsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Device device;

	@Before
	public void setUp() throws Exception {
		SettingsStoreFactory.create(context).setValue("deviceId", "7");
		DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"cfg\":{\"deviceUserType\":\"admin\"}}"));
		device = DeviceManager.getInstance(context).getDevice();
	}

	@Test
	public void readingsAreUnsentQueuedAndFoundBetweenTimes() {
		ReadingStore readings = StoreFactory.getReadingStore(context);
		readings.saveReading(reading("7", 100, "n", 1));
		readings.saveReading(reading("7", 150, "q", 1));
		readings.saveReading(reading("7", 180, "n", 0));
		readings.saveReading(reading("8", 200, "n", 1));

		assertEquals(1, readings.getUnsentReadings(null).size());
		readings.resetQueuedReadings();
		assertEquals(2, readings.getUnsentReadings(null).size());
		assertEquals(3, readings.getReadingsBetween(100, 200).size());
		assertEquals(150, readings.getReadingByDeviceAndTimestamp("7", 150).getTimestamp());
	}

	private static Reading reading(String deviceId, int timestamp, String status, int visibility) {
		Reading reading = new Reading();
		reading.setData(new JSONObject());
		reading.setDeviceId(deviceId);
		reading.setTimestamp(timestamp);
		reading.setStatus(status);
		reading.setVisibility(visibility);
		return reading;
	}

	@Test
	public void agendaGivesEventsOnADateTheNextAlarmAndTheNearestFive() {
		AgendaDao agenda = new AgendaDao(context);
		int now = ApiUtils.toUnixSeconds(null);
		for (int hour = 1; hour <= 6; hour++) {
			agenda.save(event("event" + hour, now + hour * 3600, hour == 2 ? 3600 + 60 : 0));
		}
		agenda.save(event("ended", now - 7200, 0));

		List<GroupFilter> next = agenda.getNextNotifications(new int[0]);
		assertEquals(1, next.size());
		assertEquals("event2", next.get(0).getAppointmentName());

		Map<Integer, GroupFilter> nearest = agenda.getNearestEvents();
		assertEquals(5, nearest.size());
		assertEquals("event1", nearest.values().iterator().next().getAppointmentName());

		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.DAY_OF_YEAR, 20);
		int year = birthday.get(Calendar.YEAR), month = birthday.get(Calendar.MONTH), day = birthday.get(Calendar.DAY_OF_MONTH);
		agenda.createYearlyEvent(device, "Birthday", year, month, day, null);
		agenda.createYearlyEvent(device, "Anniversary", year, month, day, null);
		assertEquals(2, agenda.getEventsOnDate(year + 1, month, day).size());
		birthday.add(Calendar.DAY_OF_YEAR, 1);
		assertTrue(agenda.getEventsOnDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH),
				birthday.get(Calendar.DAY_OF_MONTH)).isEmpty());
	}

	@Test
	public void aDailyEventBegunYesterdayAlarmsForTodaysOccurrence() {
		AgendaDao agenda = new AgendaDao(context);
		GroupFilter daily = event("daily", ApiUtils.toUnixSeconds(null) + 3600 - 86400, 0);
		daily.setRepeatType(0);
		daily.setEndDate(0);
		agenda.save(daily);

		List<GroupFilter> next = agenda.getNextNotifications(new int[0]);
		assertEquals(1, next.size());
		assertEquals("daily", next.get(0).getAppointmentName());
	}

	/** A one-time event of this device, alarmed the given seconds before it starts. */
	private GroupFilter event(String name, int start, int notice) {
		GroupFilter event = new GroupFilter();
		event.setAppointmentName(name);
		event.setRepeatType(4);
		event.setTimeInit(start);
		event.setTimeEnd(start + 1800);
		event.setStartDate(start);
		event.setEndDate(start + 1800);
		event.setNotificationType(1);
		event.setNotificationTime(notice);
		event.setActive(true);
		event.setParticipantIds(Arrays.asList("7"));
		return event;
	}
}
