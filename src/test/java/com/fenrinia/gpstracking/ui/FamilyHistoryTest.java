package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import com.fenrinia.gpstracking.adapters.ReadingListAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.SupportMapFragment;

/** A member's history on the map, the profile and the family list, from Main (a check-in: CheckinRequestTest). */
@RunWith(RobolectricTestRunner.class)
public class FamilyHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void family() throws Exception {
        SettingsStoreFactory.create(context).setValue("deviceId", "7");
        SettingsStoreFactory.create(context).setValue("accountId", "1234567");
        SettingsStoreFactory.create(context).setValue("accountCTime", "1690000000");
        DeviceManager.getStore(context).saveJson("7", new JSONObject(
                "{\"deviceName\":\"Ann\",\"cfg\":{\"deviceUserType\":\"admin\"}}"));
        DeviceManager.getStore(context).saveJson("8", new JSONObject(
                "{\"deviceName\":\"Bob\",\"cfg\":{\"deviceUserType\":\"child\"}}"));
    }

    private void reading(String deviceId, int timestamp, double lat, double lon) {
        Reading reading = new Reading();
        reading.setData(new JSONObject());
        reading.setDeviceId(deviceId);
        reading.setTimestamp(timestamp);
        reading.setLatitude(lat);
        reading.setLongitude(lon);
        reading.setStatus("n");
        reading.setVisibility(1);
        StoreFactory.getReadingStore(context).saveReading(reading);
    }

    /** Main keeps its shown fragment, and the poller its check-ins, in static fields. */
    @After
    public void forgetStatics() {
        Main.currentFragment = null;
        CheckinPoller.pendingDevices.clear();
    }

    private Main openMain(String extra) {
        Intent intent = new Intent(context, Main.class).putExtra(extra, true);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void familyListShowsEachMembersLastPlace() {
        reading("7", 1700000000, 41.1, 2.1);
        reading("8", 1700000500, 41.2, 2.2);
        Main main = openMain("goToWhereIsMyFamily");

        LinearLayout list = main.findViewById(R.id.familyMemberLinearLayout);
        assertEquals(2, list.getChildCount());
        View bob = list.getChildAt(1);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.txtProfileName)).getText().toString());
        TextView latitude = bob.findViewById(R.id.tvLatitude);
        assertNotNull(latitude);
        assertTrue(latitude.getText().toString().startsWith("41.2"));
    }

    @Test
    public void aChildSeesTheFamilyButNoOnesHistoryOrCheckin() {
        SettingsStoreFactory.create(context).setValue("deviceId", "8");
        reading("7", 1700000000, 41.1, 2.1);
        Main main = openMain("goToWhereIsMyFamily");

        LinearLayout list = main.findViewById(R.id.familyMemberLinearLayout);
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnLocationHistory).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnAskCheckin).getVisibility());
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Bob's readings: 10:00 and 11:30 today, 23:00 yesterday, noon a month before today; today's midnight is returned. */
    private Calendar bobsTwoDays() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        int midnight = (int) (day.getTimeInMillis() / 1000);
        reading("8", midnight + 10 * 3600, 41.1, 2.1);
        reading("8", midnight + 11 * 3600 + 30 * 60, 41.3, 2.3);
        reading("8", midnight - 3600, 40.0, 2.0);
        Calendar monthBefore = (Calendar) day.clone();
        monthBefore.add(Calendar.MONTH, -1);
        reading("8", (int) (monthBefore.getTimeInMillis() / 1000) + 12 * 3600, 39.5, 2.0);
        return day;
    }

    /** Today's strip and marker, then today's day a month before, then yesterday's marker, then a day without readings says so. */
    private static void showsBobsDays(View screen, ReadingListAdapter strip, GoogleMap map, Calendar day) throws Exception {
        assertEquals(1, strip.getItem(600).size());
        assertEquals(1, strip.getItem(690).size());
        assertNull(strip.getItem(23 * 60));
        until(() -> !map.getMarkers().isEmpty());
        assertEquals(41.3, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        // the same day number of the month before is a day of its own
        Calendar monthBefore = (Calendar) day.clone();
        monthBefore.add(Calendar.MONTH, -1);
        pickDay(screen, monthBefore);
        until(() -> map.getMarkers().get(0).getPosition().latitude < 39.9);
        assertEquals(39.5, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(1, strip.getItem(12 * 60).size());

        day.add(Calendar.DAY_OF_YEAR, -1);
        pickDay(screen, day);
        until(() -> map.getMarkers().get(0).getPosition().latitude > 39.9);
        assertEquals(40.0, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        day.add(Calendar.DAY_OF_YEAR, -1);
        pickDay(screen, day);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getContext().getString(R.string.main_no_location), ShadowToast.getTextOfLatestToast());
        assertEquals(40.0, map.getMarkers().get(0).getPosition().latitude, 1e-6);

    }

    @Test
    public void aMembersDayShowsInTheMinuteStripAndOnTheMap() throws Exception {
        Calendar day = bobsTwoDays();
        Main main = openMain("goToWhereIsMyFamily");
        GoogleMap map = openHistory(main, 1);
        showsBobsDays(main.getWindow().getDecorView(), (ReadingListAdapter) MapSliderFragment.timelineList.getAdapter(), map, day);
    }

    @Test
    public void anotherMembersReadingOnTheStripKeepsItsMarkerWhileTheMembersOwnIsNotPlaced() throws Exception {
        // Bob has no reading today; Ann, this phone, has some around 10:00.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        int midnight = (int) (day.getTimeInMillis() / 1000);
        reading("8", midnight - 3600, 40.0, 2.0);
        for (int minute = 595; minute <= 605; minute++) reading("7", midnight + minute * 60, 41.1, 2.1);
        Main main = openMain("goToWhereIsMyFamily");
        ((LinearLayout) main.findViewById(R.id.familyMemberLinearLayout)).getChildAt(1).findViewById(R.id.btnLocationHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> MapSliderFragment.timelineList.getAdapter() instanceof ReadingListAdapter);
        GoogleMap map = map((MapSliderFragment) main.getSupportFragmentManager().findFragmentByTag("MapSliderFragment"));
        // the strip scrolled to 10:00
        MapSliderFragment.timelineList.setSelectionFromLeft(600, MapSliderFragment.timelineList.getWidth() / 2);
        until(() -> !map.getMarkers().isEmpty());
        // Ann's marker is at her place, and Bob's, placed by no reading yet, is not drawn
        Marker ann = null, bob = null;
        for (Marker marker : map.getMarkers()) {
            if ("7".equals(marker.getTitle())) ann = marker; else bob = marker;
        }
        assertEquals(41.1, ann.getPosition().latitude, 1e-6);
        assertFalse(bob.isVisible());
    }

    @Test
    public void aDayWhoseSyncFailsStillLetsTodaysNewReadingsIn() throws Exception {
        Calendar day = bobsTwoDays();
        Main main = openMain("goToWhereIsMyFamily");
        openHistory(main, 1);
        View screen = main.getWindow().getDecorView();
        day.add(Calendar.DAY_OF_YEAR, -2);
        serverGone();
        pickDay(screen, day);
        until(() -> ShadowToast.getLatestToast() != null);
        todaysNewReadingComesIn(screen, () -> MapSliderFragment.timelineList.getAdapter());
    }

    /** The server is down: requests to it fail. */
    private void serverGone() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/history-server.log"));
        SettingsStoreFactory.create(context).setValue(com.brarinix.fenrinia.api.sync.StringKeys.BASE_URL_SETTING, server.base);
        server.process.destroy();
        server.process.waitFor();
    }

    /** Today picked again: a reading of Bob's that comes in now joins today's strip. */
    private void todaysNewReadingComesIn(View screen, java.util.function.Supplier<Object> strip) throws Exception {
        Calendar today = Calendar.getInstance();
        Object shownBefore = strip.get();
        pickDay(screen, today);
        until(() -> strip.get() != shownBefore);
        // a while later (past the strip's 30 s hold after it moved)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        reading("8", (int) (today.getTimeInMillis() / 1000) + 1, 41.5, 2.5);
        com.brarinix.fenrinia.api.location.MessageRelay.broadcast(5);
        int minute = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
        until(() -> ((ReadingListAdapter) strip.get()).getItem(minute) != null);
        assertNotNull(((ReadingListAdapter) strip.get()).getItem(minute));
    }

    @Test
    public void profileOptionsHistoryShowsTheDayThroughMapSliderOptimized() throws Exception {
        Calendar day = bobsTwoDays();
        Main main = openMain("goToWhereIsMyFamily");
        GoogleMap current = openHistory(main, 1);
        current.clickMarker(current.getMarkers().get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.llOption2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapSliderOptimized history = (MapSliderOptimized) main.getCurrentFragment();
        until(() -> MapSliderOptimized.timelineView != null && MapSliderOptimized.timelineView.getAdapter() instanceof ReadingListAdapter);
        // the server is down for the last day's fetch, which fails
        serverGone();
        showsBobsDays(history.getView(), (ReadingListAdapter) MapSliderOptimized.timelineView.getAdapter(),
                map(history, R.id.llMapWrapperFragment), day);
        todaysNewReadingComesIn(history.getView(), () -> MapSliderOptimized.timelineView.getAdapter());
    }

    @Test
    public void leavingTheAppFromTheProfilesHistoryKeepsItsDay() throws Exception {
        bobsTwoDays();
        org.robolectric.android.controller.ActivityController<Main> screen = Robolectric.buildActivity(Main.class,
                new Intent(context, Main.class).putExtra("goToWhereIsMyFamily", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap current = openHistory(screen.get(), 1);
        current.clickMarker(current.getMarkers().get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.llOption2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> MapSliderOptimized.timelineView != null && MapSliderOptimized.timelineView.getAdapter() instanceof ReadingListAdapter);
        Object shown = MapSliderOptimized.timelineView.getAdapter();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown == MapSliderOptimized.timelineView.getAdapter());
    }

    @Test
    public void aTapOnAProfileOptionsTextOpensThatOption() throws Exception {
        bobsTwoDays();
        Main main = openMain("goToWhereIsMyFamily");
        GoogleMap current = openHistory(main, 1);
        current.clickMarker(current.getMarkers().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        View text = ShadowDialog.getLatestDialog().findViewById(R.id.tvOption2);
        assertTrue(text.getHeight() > 0);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        float x = at[0] + text.getWidth() / 2f, y = at[1] + text.getHeight() / 2f;
        text.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getCurrentFragment() instanceof MapSliderOptimized);
    }

    @Test
    public void anotherDaysReadingsComeFromTheServerIntoTheStripAndTheMap() throws Exception {
        // This phone and Bob, a family on the server stand-in, which alone holds Bob's readings.
        SettingsStoreFactory.create(context).setValue("deviceId", "");
        StoreFactory.getDeviceStore(context).deleteRecords(null, null);
        ServerStandIn server = new ServerStandIn(new File("target/history-server.log"));
        try {
            String[] bob = server.familyWithSecond(context, "Bob");
            SettingsStore settings = SettingsStoreFactory.create(context);
            server.post("/api/account", "deviceId", settings.getValue("deviceId"), "deviceKey", settings.getValue("deviceKey"),
                    "token", settings.getValue("httpToken"), "cmd", "POST", "data", "{\"deviceName\":\"Ann\"}");
            SyncFactory.getAccountSync(context).fetchDevices();
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            int midnight = (int) (day.getTimeInMillis() / 1000);
            serverReading(server, bob, (int) (System.currentTimeMillis() / 1000), 41.3);
            serverReading(server, bob, midnight - 3600, 40.0);

            Main main = openMain("goToWhereIsMyFamily");
            LinearLayout list = main.findViewById(R.id.familyMemberLinearLayout);
            int row = 0;
            while (!"Bob".equals(((TextView) list.getChildAt(row).findViewById(R.id.txtProfileName)).getText().toString())) row++;
            // Opening the history brings today's reading down.
            GoogleMap map = openHistory(main, row);
            assertEquals(41.3, map.getMarkers().get(0).getPosition().latitude, 1e-6);

            day.add(Calendar.DAY_OF_YEAR, -1);
            pickDay(main.getWindow().getDecorView(), day);
            until(() -> map.getMarkers().get(0).getPosition().latitude < 41);
            assertEquals(40.0, map.getMarkers().get(0).getPosition().latitude, 1e-6);
            assertEquals(1, ((ReadingListAdapter) MapSliderFragment.timelineList.getAdapter()).getItem(23 * 60).size());
            // Both day syncs have ended, so their timeouts say nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertFalse(ShadowToast.showedToast(context.getString(R.string.main_no_location)));

            // The profile's history (MapSliderOptimized) fetches a day the same way, and its timeout too says nothing.
            serverReading(server, bob, midnight - 25 * 3600, 39.0);
            map.clickMarker(map.getMarkers().get(0));
            ShadowDialog.getLatestDialog().findViewById(R.id.llOption2).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            MapSliderOptimized history = (MapSliderOptimized) main.getCurrentFragment();
            GoogleMap historyMap = map(history, R.id.llMapWrapperFragment);
            day.add(Calendar.DAY_OF_YEAR, -1);
            pickDay(history.getView(), day);
            until(() -> !historyMap.getMarkers().isEmpty() && historyMap.getMarkers().get(0).getPosition().latitude < 39.5);
            assertEquals(39.0, historyMap.getMarkers().get(0).getPosition().latitude, 1e-6);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            assertFalse(ShadowToast.showedToast(context.getString(R.string.main_no_location)));
        } finally {
            server.process.destroy();
        }
    }

    /** A reading of Bob's, sent to the server by Bob's phone. */
    private static void serverReading(ServerStandIn server, String[] bob, int timestamp, double lat) throws Exception {
        Reading reading = new Reading();
        reading.setData(new JSONObject());
        reading.setLatitude(lat);
        reading.setLongitude(2.0);
        server.post("/api/readings", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "POST", "data",
                "[{\"timestamp\":" + timestamp + ",\"data\":" + reading.getData() + "}]");
    }

    /** Opens the history of the family list's member in that row, once the map shows its marker. */
    private static GoogleMap openHistory(Main main, int row) throws InterruptedException {
        LinearLayout list = main.findViewById(R.id.familyMemberLinearLayout);
        list.getChildAt(row).findViewById(R.id.btnLocationHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapSliderFragment history = (MapSliderFragment) main.getSupportFragmentManager().findFragmentByTag("MapSliderFragment");
        until(() -> MapSliderFragment.timelineList.getAdapter() instanceof ReadingListAdapter);
        GoogleMap map = map(history);
        until(() -> !map.getMarkers().isEmpty());
        return map;
    }

    @Test
    public void profileSavesNameAndBirthDateWithAYearlyEventAndAsksBeforeRemoving() throws Exception {
        SettingsStoreFactory.create(context).setValue("userType", "o");
        reading("8", (int) (System.currentTimeMillis() / 1000) - 60, 41.2, 2.2);
        Main main = openMain("goToWhereIsMyFamily");
        GoogleMap map = openHistory(main, 1);
        map.clickMarker(map.getMarkers().get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.imgProfilePhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof ProfileScreen);

        Calendar birth = Calendar.getInstance();
        birth.set(2015, Calendar.MARCH, 14);
        ((TextView) main.findViewById(R.id.etProfileBirthDate)).setText(
                android.text.format.DateFormat.getDateFormat(main).format(birth.getTime()));
        ((TextView) main.findViewById(R.id.etProfileName)).setText("Robert");
        main.navigateBack();
        shadowOf(Looper.getMainLooper()).idle();

        // the profile saves on a worker thread
        until(() -> "Robert".equals(DeviceManager.getStore(context).getByKey("8").getName()));
        Device bob = DeviceManager.getStore(context).getByKey("8");
        assertEquals("Robert", bob.getName());
        assertEquals("2015-03-14", bob.getCfgProperty("birth"));
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        assertEquals(1, new AgendaDao(context).getEventsOnDate(nextYear, Calendar.MARCH, 14).size());

        map.clickMarker(map.getMarkers().get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.imgProfilePhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tvRemoveFamilyMember).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_profile_delete), dialogMessage());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(DeviceManager.getStore(context).getByKey("8"));
    }

    /** Opens the day picker from the history screen and taps the day. */
    private static void pickDay(View screen, Calendar day) throws InterruptedException {
        screen.findViewById(R.id.llOpenCalendarPicker).performClick();
        String key = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        View[] found = new View[1];
        until(() -> (found[0] = dayView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), key)) != null);
        found[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dayView(View view, String key) {
        if (view.getTag() instanceof Date && key.equals(new SimpleDateFormat("yyyyMMdd").format((Date) view.getTag()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dayView(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper, with time passing, while background loads finish. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private static GoogleMap map(MapSliderFragment history) {
        return map(history, R.id.mfMapView);
    }

    /** The map of the map fragment that the history screen holds in that view. */
    private static GoogleMap map(androidx.fragment.app.Fragment history, int mapViewId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) history.getChildFragmentManager().findFragmentById(mapViewId)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
