package com.fenrinia.gpstracking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.sync.ActiveAppSynchronizer;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.sync.NotificationSync;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.cards.holders.PauseResumeCard;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.ui.Main;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The home timeline: Main's MapTimelineFragment shows the notifications table as cards. */
@RunWith(RobolectricTestRunner.class)
public class TimelineCardsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void family() throws Exception {
        DeviceManager.getStore(context).saveJson("11", new JSONObject("{\"deviceId\":\"11\",\"deviceName\":\"Ann\",\"profile\":\"parent\"}"));
        DeviceManager.getStore(context).saveJson("12", new JSONObject("{\"deviceId\":\"12\",\"deviceName\":\"Bob\"}"));
        SettingsStoreFactory.create(context).setValue("deviceId", "11");
        SettingsStoreFactory.create(context).setValue("accountId", "1234567");
        // Main's shown fragment is static; an earlier test's Main never stopped
        ReflectionHelpers.setStaticField(ZmActivity.class, "currentFragment", null);
    }

    private ServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) server.process.destroy();
    }

    /** This phone as the first member of a family on the server stand-in, with Bob; Bob's credentials. */
    private String[] familyOnServer() throws Exception {
        SettingsStoreFactory.create(context).setValue("deviceId", "");
        StoreFactory.getDeviceStore(context).deleteRecords(null, null);
        server = new ServerStandIn(new File("target/timeline-server.log"));
        String[] bob = server.familyWithSecond(context, "Bob");
        SettingsStore settings = SettingsStoreFactory.create(context);
        server.post("/api/account", "deviceId", settings.getValue("deviceId"), "deviceKey", settings.getValue("deviceKey"),
                "token", settings.getValue("httpToken"), "cmd", "POST", "data", "{\"deviceName\":\"Ann\"}");
        SyncFactory.getAccountSync(context).fetchDevices();
        return bob;
    }

    /** This phone's notifications sync, run to its end. */
    private void syncNotifications() throws Exception {
        NotificationSync sync = SyncFactory.getAppSync(context);
        sync.disable();
        sync.runSync();
    }

    private Notification3 event(String type, int secondsAgo) {
        return event(type, secondsAgo, "12");
    }

    public static Notification3 event(String type, int secondsAgo, String sender) {
        int time = (int) (Calendar.getInstance().getTimeInMillis() / 1000) - secondsAgo;
        Notification3 event = new Notification3();
        event.setEventType(type);
        event.setPlace("device-timeline");
        event.setSenderDeviceId(sender);
        event.setTitle("Title " + type);
        event.setMessage("Message " + type);
        event.setReading(41.38, 2.17);
        event.setCTime(time);
        event.setTimestamp(time);
        event.setStatusTime(time);
        event.setSyncStatus("a");
        // a place proposal waits for its activate button
        if (type.equals("placeMonitorAlert")) event.setAsUndone();
        if (type.equals("realTimeRequested")) event.setStatusPermission("p");
        EventRepositoryFactory.create(RuntimeEnvironment.getApplication()).insertOrRefresh(event, true);
        return event;
    }

    public static RecyclerView cards(Main main) {
        return cards(main, null);
    }

    static RecyclerView cards(RecyclerView list) {
        return cards(null, list);
    }

    /** Waits for the timeline's loader, then lays the cards out. */
    static RecyclerView cards(Main main, RecyclerView list) {
        for (int i = 0; i < 1000 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (main != null) list = main.findViewById(R.id.recyclerView);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 100000);
        return list;
    }

    public static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    static RecyclerView.ViewHolder card(RecyclerView list, String holder) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder found = list.getChildViewHolder(list.getChildAt(i));
            if (found.getClass().getSimpleName().equals(holder)) return found;
        }
        return null;
    }

    @Test
    public void everyEventTypeShowsItsCard() {
        String[][] cards = {{"overSpeed", "SpeedCard"}, {"placeMonitorAlert", "PlaceAlertCard"}, {"newDeviceIn", "DeviceAddedCard"},
                {"welcomeCall", "WelcomeCard"}, {"getClose", "GeofenceCard"}, {"removeDevice", "RemoveDeviceCard"},
                {"panic", "PanicCard"}, {"smsArrived", "SmsCard"}, {"callsArrived", "CallCard"}, {"inviteSent", "DeliveredMessageCard"},
                {"createAgenda", "AgendaCard"}, {"cardCheckin", "CheckinCard"}, {"pauseReading", "PauseResumeCard"},
                {"realTimeRequested", "DeviceRequestCard"}, {"createNote", "NoteCard"}, {"deviceJoinPermission", "InvitationCard"},
                {"familyPermission", "PermissionRequestCard"}};
        for (int i = 0; i < cards.length; i++) event(cards[i][0], i * 60 + 60);
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());

        for (String[] expected : cards) {
            assertTrue(expected[1], card(list, expected[1]) != null);
        }
        assertTrue(texts(card(list, "DeviceAddedCard").itemView, new ArrayList<>()).contains("Bob joined the family"));
        assertTrue(texts(card(list, "PanicCard").itemView, new ArrayList<>()).containsAll(Arrays.asList("Bob sent a panic alert!", "Message panic")));
        assertTrue(texts(card(list, "InvitationCard").itemView, new ArrayList<>()).containsAll(Arrays.asList("Allow", "Decline")));
        assertTrue(texts(card(list, "CheckinCard").itemView, new ArrayList<>()).contains("Bob checked in"));
        assertTrue(texts(card(list, "DeviceRequestCard").itemView, new ArrayList<>())
                .containsAll(Arrays.asList("Bob asks to share location in real time.", "Allow", "Decline")));
        card(list, "DeviceRequestCard").itemView.findViewById(R.id.btnAllow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification3 each : EventRepositoryFactory.create(context).getAll()) {
            if (each.getEventType().equals("realTimeRequested")) assertEquals("a", each.getStatusPermission());
        }
    }

    @Test
    public void deletingACardAsksFirstThenHidesIt() {
        event("panic", 60);
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        RecyclerView.ViewHolder panic = card(list, "PanicCard");
        panic.itemView.findViewById(R.id.tvDeleteCard).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.confirm_delete_notification), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card(cards(list), "PanicCard") != null);

        panic.itemView.findViewById(R.id.tvDeleteCard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 1000 && card(cards(list), "PanicCard") != null; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, card(list, "PanicCard"));
    }

    @Test
    public void theTimelineShowsTheFamilysEventsNewestFirstAndTheOnesThatArrive() {
        event("panic", 180);
        event("cardCheckin", 60);
        // a family permission request shows too; an event of the device's settings doesn't
        String[][] others = {{"familyPermission", "family-permission"}, {"overSpeed", "device-settings"}};
        for (int i = 0; i < others.length; i++) {
            Notification3 other = new Notification3();
            other.setEventType(others[i][0]);
            other.setPlace(others[i][1]);
            other.setStatus("n");
            other.setTimestamp((int) (System.currentTimeMillis() / 1000) - 30 * (i + 1));
            EventRepositoryFactory.create(context).insert(other);
        }
        // the rating card was offered before
        SettingsStoreFactory.create(context).setValue("ratingCardShown", "1");
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        assertEquals(Arrays.asList("PermissionRequestCard", "CheckinCard", "PanicCard"), holders(list));

        event("newDeviceIn", 10);
        assertEquals(Arrays.asList("DeviceAddedCard", "PermissionRequestCard", "CheckinCard", "PanicCard"), holders(awaitCards(list, 4)));
    }

    private List<String> holders(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(list.getChildViewHolder(list.getChildAt(i)).getClass().getSimpleName());
        return names;
    }

    /** Picks a spinner entry as a tap does: the selection, then the spinner's listener. */
    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.measure(0, 0);
        spinner.layout(0, 0, 500, 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView awaitCards(RecyclerView list, int count) {
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() != count; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return cards(list);
    }

    @Test
    public void deviceAndCategoryFiltersNarrowTheCards() throws Exception {
        DeviceManager.getStore(context).saveJson("13", new JSONObject("{\"deviceId\":\"13\",\"deviceName\":\"Cy\"}"));
        event("panic", 60);
        event("cardCheckin", 120);
        event("cardCheckin", 180, "13");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = cards(main);
        for (int i = 0; i < 1000 && !holders(cards(list)).containsAll(Arrays.asList("PanicCard", "CheckinCard")); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(holders(list).containsAll(Arrays.asList("PanicCard", "CheckinCard")));

        Spinner devices = main.findViewById(R.id.spDevices);
        for (int i = 0; i < devices.getCount(); i++) {
            if ("13".equals(((Device) devices.getItemAtPosition(i)).getDeviceId())) pick(devices, i);
        }
        assertEquals(Arrays.asList("CheckinCard"), holders(awaitCards(list, 1)));

        pick(devices, 0);
        Spinner categories = main.findViewById(R.id.spCategory);
        for (int i = 0; i < categories.getCount(); i++) {
            View label = categories.getAdapter().getView(i, null, categories).findViewById(R.id.tvCategory);
            if (context.getString(R.string.event_type_checkin).equals(((TextView) label).getText().toString())) pick(categories, i);
        }
        assertEquals(Arrays.asList("CheckinCard", "CheckinCard"), holders(awaitCards(list, 2)));
    }
    /** Opens Main as a call or SMS notification does and waits for the history's cards. */
    private List<String> history(String extra) {
        ReflectionHelpers.setStaticField(ZmActivity.class, "currentFragment", null);
        Intent open = new Intent(context, Main.class).putExtra(extra, true).putExtra("selectedHistoryDeviceId", "12");
        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 1000 && (shown.isEmpty() || shown.contains("MessageCard")); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = main.findViewById(R.id.lvCards);
            if (list != null && list.getAdapter() != null) shown = holders(cards(list));
        }
        return shown;
    }

    @Test
    public void historyScreenListsOneMembersCallsOrSms() throws Exception {
        DeviceManager.getStore(context).saveJson("13", new JSONObject("{\"deviceId\":\"13\",\"deviceName\":\"Cy\"}"));
        event("callsArrived", 60);
        event("callsArrived", 120);
        event("smsArrived", 180);
        event("callsArrived", 240, "13");
        assertEquals(Arrays.asList("CallCard", "CallCard"), history("goToCallsHistory"));
        assertEquals(Arrays.asList("SmsCard"), history("goToSmsHistory"));
    }

    @Test
    public void placeAlertCardCreatesTheGeofenceItProposes() {
        event("placeMonitorAlert", 60);
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        card(list, "PlaceAlertCard").itemView.findViewById(R.id.btCreateAlert).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<AlertConfig> alerts = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents);
        assertEquals(1, alerts.size());
        assertEquals(41.38, alerts.get(0).getPoints().get(0).getLatitude(), 1e-6);
        assertTrue(alerts.get(0).getDevices().contains(12));
    }

    /** One tap on "Monitor" stores one geofence, here and on the server, while another alert sync runs. */
    @Test
    public void monitorStoresOneGeofence() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-server-monitor.log"));
        try {
            SettingsStoreFactory.create(context).setValue("deviceId", "");
            String[] bob = server.familyWithSecond(context, "Bob");
            event("placeMonitorAlert", 60);
            RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
            card(list, "PlaceAlertCard").itemView.findViewById(R.id.btCreateAlert).performClick();
            // the alert sync that the start-up or Main's needAlertSync runs at the same moment
            AlertRepository.getInstance(context).commit();
            ServerStandIn.await(() -> "a".equals(AlertRepository.getInstance(context).findAll().get(0).getStatus()));
            Thread.sleep(500);
            assertEquals(1, AlertRepository.getInstance(context).findAll().size());
            assertEquals(1, server.post("/api/alerts", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "GET")
                    .getJSONObject("data").getJSONArray("items").length());
        } finally {
            server.process.destroy();
        }
    }

    @Test
    public void placeAlertCardShowsItsAlertsNameAndRadius() throws Exception {
        AlertConfig school = new AlertConfig();
        school.setAlertId("77");
        school.setType("getCloseAway");
        school.setTitle("School");
        school.setStatus("a");
        school.setDistanceThreshold(450f);
        school.setPoints(new org.json.JSONArray("[{\"lat\":41.38,\"lon\":2.17}]"));
        AlertRepository.getInstance(context).save(school);
        int time = (int) (Calendar.getInstance().getTimeInMillis() / 1000) - 60;
        Notification3 arrived = new Notification3();
        arrived.setEventType("getClose");
        arrived.setPlace("device-timeline");
        arrived.setSenderDeviceId("12");
        arrived.setCTime(time);
        arrived.setTimestamp(time);
        arrived.setStatusTime(time);
        arrived.setSyncStatus("a");
        // the server's event names its alert and the alert's points
        arrived.getJson().put("payload", new JSONObject().put("occurency", new JSONObject().put("alertId", "77"))
                .put("alertLoaded", new JSONObject().put("points", "[{\"lat\":41.38,\"lon\":2.17}]")));
        EventRepositoryFactory.create(context).insertOrRefresh(arrived, true);

        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        com.fenrinia.gpstracking.cards.holders.GeofenceCard card =
                (com.fenrinia.gpstracking.cards.holders.GeofenceCard) card(list, "GeofenceCard");
        assertTrue(texts(card.itemView, new ArrayList<>()).contains("Bob arrived at School"));
        assertEquals(450, card.map.getCircles().get(0).getRadius(), 0.01);
    }

    @Test
    public void allowingAndDecliningAFamilyPermissionRequest() {
        EventRepository events = EventRepositoryFactory.create(context);
        String[] keys = new String[2];
        for (int i = 0; i < 2; i++) {
            Notification3 request = event("familyPermission", 60 + i * 60);
            request.setStatusPermission("p");
            keys[i] = "asks leave " + i;
            request.setMessage(keys[i]);
            events.insertOrRefresh(request, true);
        }
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = cards(main);
        card(list, "PermissionRequestCard").itemView.findViewById(R.id.btnAllow).performClick();
        for (int i = 0; i < 1000 && !"11".equals(events.findByKey(keys[0]).getDeviceIdReplied()); i++) SystemClock.sleep(20);
        assertEquals("a", events.findByKey(keys[0]).getStatusPermission());
        assertEquals("11", events.findByKey(keys[0]).getDeviceIdReplied());
        assertEquals("p", events.findByKey(keys[1]).getStatusPermission());

        shadowOf(Looper.getMainLooper()).idle();
        View pending = null;
        for (int i = 0; i < cards(list).getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).toString().contains(keys[1])) pending = list.getChildAt(i);
        }
        pending.findViewById(R.id.btnDecline).performClick();
        for (int i = 0; i < 1000 && !"11".equals(events.findByKey(keys[1]).getDeviceIdReplied()); i++) SystemClock.sleep(20);
        assertEquals("d", events.findByKey(keys[1]).getStatusPermission());
        assertEquals("a", events.findByKey(keys[0]).getStatusPermission());
    }

    @Test
    public void aJoinRequestOfARemovedDeviceOffersNoAllowOrDecline() {
        Notification3 request = event("deviceJoinPermission", 60, "99");
        request.setStatusPermission("p");
        EventRepositoryFactory.create(context).insertOrRefresh(request, true);
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        View card = card(list, "InvitationCard").itemView;
        assertTrue(texts(card, new ArrayList<>()).toString().contains("Removed device"));
        assertEquals(View.GONE, card.findViewById(R.id.llAllowAndDecline).getVisibility());
    }

    private void reading(String deviceId, double latitude) {
        Reading reading = new Reading();
        reading.setData(new JSONObject());
        reading.setDeviceId(deviceId);
        reading.setTimestamp((int) (System.currentTimeMillis() / 1000) - 60);
        reading.setLatitude(latitude);
        reading.setLongitude(2.17);
        reading.setStatus("n");
        reading.setVisibility(1);
        StoreFactory.getReadingStore(context).saveReading(reading);
    }

    /** Taps a member in the home map's member strip. */
    private static void tapMember(Main main, String deviceId) {
        RecyclerView strip = cards(main).getRootView().findViewById(R.id.devicesRecyclerView);
        strip.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1000, 200);
        View slot = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            Object tag = strip.getChildAt(i).getTag();
            if (tag instanceof MenuItem2 && deviceId.equals(((MenuItem2) tag).getDevice().getDeviceId())) slot = strip.getChildAt(i);
        }
        slot.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeMapShowsTheSelectedMembersLastReading() throws Exception {
        DeviceManager.getStore(context).saveJson("13", new JSONObject("{\"deviceId\":\"13\",\"deviceName\":\"Cy\"}"));
        reading("12", 41.38);
        reading("13", 40.0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        tapMember(main, "12");
        GoogleMap map = ReflectionHelpers.getField(ReflectionHelpers.getField(ZmActivity.currentFragment, "timelinePresenter"), "googleMap");
        assertEquals(41.38, map.getMarkers().get(map.getMarkers().size() - 1).getPosition().latitude, 1e-6);
        tapMember(main, "13");
        assertEquals(1, map.getMarkers().size());
        assertEquals(40.0, map.getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void anEventAMemberSendsShowsOnTheOpenHome() throws Exception {
        String[] bob = familyOnServer();
        event("panic", 120, settingsDeviceId());
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        assertEquals(null, card(list, "CheckinCard"));

        Notification3 checkin = new Notification3();
        checkin.setEventType("cardCheckin");
        checkin.setPlace("device-timeline");
        checkin.setSenderDeviceId(bob[1]);
        checkin.setReading(41.38, 2.17);
        server.post("/api/notifications", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "POST", "data",
                "[{\"eventType\":\"cardCheckin\",\"cTime\":" + (System.currentTimeMillis() / 1000) + ",\"data\":" + checkin.getJson() + "}]");
        syncNotifications();
        for (int i = 0; i < 500 && card(cards(list), "CheckinCard") == null; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(card(list, "CheckinCard"));
        assertTrue(texts(card(list, "CheckinCard").itemView, new ArrayList<>()).contains("Bob checked in"));
    }

    private String settingsDeviceId() {
        return SettingsStoreFactory.create(context).getValue("deviceId");
    }

    /** This phone's own sharing option (llOption3) in the options of its marker on the home map; a pause is for 3 hours. */
    private static void toggleOwnSharing(boolean pause) {
        GoogleMap map = ReflectionHelpers.getField(ReflectionHelpers.getField(ZmActivity.currentFragment, "timelinePresenter"), "googleMap");
        map.clickMarker(map.getMarkers().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.llOption3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (pause) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.stopThreeHours).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main's home, whose map shows this phone's marker. */
    private Main homeWithOwnMarker() {
        reading(settingsDeviceId(), 41.38);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        cards(main);
        return main;
    }

    /** Bob's phone: this app as Bob, holding only what the server hands it; the texts of its pause and resume cards. */
    private List<String> bobsPauseResumeCards(String[] bob) throws Exception {
        syncNotifications();
        StoreFactory.getMessageStore(context).deleteRecords(null, null);
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("deviceId", bob[1]);
        settings.setValue("deviceKey", bob[3]);
        settings.setValue("httpToken", bob[5]);
        syncNotifications();
        ReflectionHelpers.setStaticField(ZmActivity.class, "currentFragment", null);
        RecyclerView list = cards(Robolectric.buildActivity(Main.class).setup().get());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof PauseResumeCard) texts(list.getChildAt(i), shown);
        }
        return shown;
    }

    @Test
    public void aPauseAndAResumeInProfileOptionsReachTheOtherMembersTimelineWithTheirText() throws Exception {
        String[] bob = familyOnServer();
        Main main = homeWithOwnMarker();
        toggleOwnSharing(true);
        assertFalse(((ZmApplication) main.getApplication()).getDataAcquirer().isLocationSharingActive());
        toggleOwnSharing(false);
        assertTrue(((ZmApplication) main.getApplication()).getDataAcquirer().isLocationSharingActive());

        List<String> shown = bobsPauseResumeCards(bob);
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.card_pause_sharing_title)));
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.card_resume_sharing_title)));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Location sharing paused at ") && text.endsWith(" for 03 h")));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Location sharing resumed at ")));
        assertTrue(shown.toString(), shown.stream().noneMatch(text -> text.contains("|")));
    }

    @Test
    public void aPauseThatRunsOutIsAnnouncedByTheEnginesNextCycle() throws Exception {
        String[] bob = familyOnServer();
        homeWithOwnMarker();
        toggleOwnSharing(true);
        // three hours on, the next periodic cycle of the engine
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("stopSharingLocation", String.valueOf(System.currentTimeMillis() / 1000 - 1));
        settings.setValue("locationTimeout", "1");
        settings.setValue("locationAccuracyMaxRetries", "0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        new LocationEngine(context, null).startLocationUpdates();
        ServerStandIn.await(() -> settings.getValue("stopSharingLocation").equals("-1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bobsPauseResumeCards(bob).contains(context.getString(R.string.card_resume_sharing_title)));
    }

    @Test
    public void tappingAMembersMarkerOpensItsOptionsWhoseRealTimeStartsTheSession() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-server-member-marker.log"));
        try {
            SettingsStoreFactory.create(context).setValue("deviceId", "");
            String[] kid = server.familyWithSecond(context, "Kid");
            Device me = DeviceManager.getStore(context).getDevice();
            me.setName("Ann");
            DeviceManager.getStore(context).save(me);
            DeviceSync account = SyncFactory.getAccountSync(context);
            account.disable();
            account.postCurrentDevice(false);
            server.post("/api/readings", kid[0], kid[1], kid[2], kid[3], kid[4], kid[5], "cmd", "POST", "data",
                    "[{\"timestamp\":" + (System.currentTimeMillis() / 1000 - 60) + ",\"data\":{\"pos\":{\"loc\":{\"lat\":41.38,\"lon\":2.17}}}}]");
            // the family refresh that the app runs while in front
            new ActiveAppSynchronizer(context).triggerSync();

            Main main = Robolectric.buildActivity(Main.class).setup().get();
            tapMember(main, kid[1]);
            GoogleMap map = ReflectionHelpers.getField(ReflectionHelpers.getField(ZmActivity.currentFragment, "timelinePresenter"), "googleMap");
            map.clickMarker(map.getMarkers().get(0));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog options = ShadowDialog.getLatestDialog();
            assertEquals("Kid", ((TextView) options.findViewById(R.id.tvDeviceName)).getText().toString());

            options.findViewById(R.id.llOption3).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(context.getString(R.string.dialog_message_realtime).replace("|deviceName|", "Kid"),
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the session asks the server for the member's positions, and the member is asked
            assertEquals("requested", server.post("/api/realTime", kid[0], kid[1], kid[2], kid[3], kid[4], kid[5], "act", "fetch",
                    "requestId", ReflectionHelpers.<String>getField(RealTimeRunnable.getInstance(), "requestId"))
                    .getJSONObject("data").getJSONObject("session").getString("status"));
            RealTimeRunnable.stopRealTime();
        } finally {
            server.process.destroy();
        }
    }
}
