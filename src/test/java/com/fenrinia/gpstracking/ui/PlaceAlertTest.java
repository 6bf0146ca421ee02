package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.sync.AlertsSync;
import com.brarinix.fenrinia.api.sync.NotificationSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.TimelineCardsTest;
import com.fenrinia.gpstracking.cards.holders.GeofenceCard;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.ui.tutorial.TutorialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.List;

/** Place alerts: drawn on AddProximityAlert's map, listed by ProximityAlertsFragment. */
@RunWith(RobolectricTestRunner.class)
public class PlaceAlertTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void twoDevices() throws Exception {
        DeviceManager.getStore(context).saveJson("11", new JSONObject("{\"deviceId\":\"11\",\"deviceName\":\"Ann\"}"));
        DeviceManager.getStore(context).saveJson("12", new JSONObject("{\"deviceId\":\"12\",\"deviceName\":\"Bob\"}"));
        SettingsStoreFactory.create(context).setValue("deviceId", "11");
        SettingsStoreFactory.create(context).setValue("accountId", "1234567");
    }

    private GoogleMap[] mapOf(AddProximityAlert screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mfMapView))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void geofenceTutorialShowsOnceAndNotAgain() {
        Robolectric.buildActivity(AddProximityAlert.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof TutorialDialog);
        assertTrue(first.isShowing());
        first.dismiss();
        ShadowDialog.reset();

        Robolectric.buildActivity(AddProximityAlert.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second == null || !(second instanceof TutorialDialog) || !second.isShowing());
    }

    /** Taps the map, one radius step, then save: named Home, the alert is saved and the screen closes. */
    private AlertConfig drawAlert() {
        AddProximityAlert screen = Robolectric.buildActivity(AddProximityAlert.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mapOf(screen)[0].clickMap(new LatLng(41.38, 2.17));
        screen.findViewById(R.id.ivIncreaseAlertRadius).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_alert_save);
        android.app.AlertDialog place = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup places = place.findViewById(R.id.rgPlaces);
        places.check(places.getChildAt(0).getId());
        place.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        List<AlertConfig> alerts = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents);
        assertEquals(1, alerts.size());
        return alerts.get(0);
    }

    @Test
    public void placeAlertDrawnOnTheMapIsSavedWithRadiusDaysAndDevices() {
        AlertConfig alert = drawAlert();
        assertEquals(41.38, alert.getPoints().get(0).getLatitude(), 1e-6);
        assertEquals(310f, alert.getDistanceThreshold(), 0.01f);
        assertTrue(alert.getDevices().contains(11) && alert.getDevices().contains(12));
        assertTrue(alert.getDays().optBoolean("sat"));
    }

    @Test
    public void aTappedCentreStaysWhenTheScreenResumes() {
        ActivityController<AddProximityAlert> controller = Robolectric.buildActivity(AddProximityAlert.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        mapOf(controller.get())[0].clickMap(new LatLng(41.38, 2.17));
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.ivIncreaseAlertRadius).performClick();
        AlertConfig saved = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents).get(0);
        assertEquals(41.38, saved.getPoints().get(0).getLatitude(), 1e-6);
        assertEquals(2, saved.getDevices().size());
    }

    @Test
    public void radiusStepsOf10mSaveTheAlertAndRedrawTheCircleWithin100To10000AndKeepTheScreenOpen() {
        AddProximityAlert screen = Robolectric.buildActivity(AddProximityAlert.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOf(screen)[0];
        map.clickMap(new LatLng(41.38, 2.17));
        View plus = screen.findViewById(R.id.ivIncreaseAlertRadius);
        View minus = screen.findViewById(R.id.ivDecreaseAlertRadius);
        plus.performClick();
        plus.performClick();
        minus.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(310, map.getCircles().get(0).getRadius(), 0.01);
        List<AlertConfig> saved = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents);
        assertEquals(1, saved.size());
        assertEquals(310f, saved.get(0).getDistanceThreshold(), 0.01f);
        for (int i = 0; i < 25; i++) {
            minus.performClick();
        }
        assertEquals(100, map.getCircles().get(0).getRadius(), 0.01);
        for (int i = 0; i < 1000; i++) {
            plus.performClick();
        }
        assertEquals(10000, map.getCircles().get(0).getRadius(), 0.01);
        assertFalse(screen.isFinishing());
    }

    /** The search asks the server stand-in's geocoder (setting geocodeURL), never the outside one. */
    @Test
    public void addressSearchMovesTheMapToThePickedResultOrSaysNotFound() throws Exception {
        File state = new File("target/family-server-places.json");
        Files.write(state.toPath(), ("{\"places\":[{\"address\":\"Sagrada Familia, Barcelona, Spain\",\"lat\":41.4036,\"lng\":2.1744},"
                + "{\"address\":\"Camp Nou, Barcelona, Spain\",\"lat\":41.3809,\"lng\":2.1228}]}").getBytes("UTF-8"));
        ServerStandIn server = new ServerStandIn(new File("target/family-server-places.log"), state.getPath());
        try {
            SettingsStoreFactory.create(context).setValue("geocodeURL", server.base + "/api/geocode");
            AddProximityAlert screen = Robolectric.buildActivity(AddProximityAlert.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            GoogleMap map = mapOf(screen)[0];
            EditText search = screen.findViewById(R.id.etSearchLocation);
            search.setText("familia barcelona");
            screen.findViewById(R.id.ivSearchButtonGo).performClick();
            ServerStandIn.await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.lvPopupOptions) != null);
            ListView results = ShadowDialog.getLatestDialog().findViewById(R.id.lvPopupOptions);
            assertEquals(1, results.getAdapter().getCount());
            results.performItemClick(null, 0, 0);
            assertEquals(41.4036, map.getCameraPosition().target.latitude, 1e-6);
            assertEquals(2.1744, map.getCameraPosition().target.longitude, 1e-6);
            assertEquals("Sagrada Familia, Barcelona, Spain", map.getMarkers().get(map.getMarkers().size() - 1).getTitle());

            search.setText("Atlantis");
            screen.findViewById(R.id.ivSearchButtonGo).performClick();
            ServerStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && context.getString(R.string.address_not_found).equals(
                            String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            assertEquals(context.getString(R.string.address_not_found),
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

            // offline, the search says so and asks nothing
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            search.setText("barcelona");
            screen.findViewById(R.id.ivSearchButtonGo).performClick();
            assertEquals(context.getString(R.string.pass_recovery_error),
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        } finally {
            server.process.destroy();
        }
    }

    @Test
    public void detailsEditedOnAddAlertInfoAreSavedToTheAlert() throws Exception {
        AlertConfig alert = drawAlert();
        Intent edit = new Intent(context, AddProximityAlert.class).putExtra("id", alert.getRowId());
        AddProximityAlert editor = Robolectric.buildActivity(AddProximityAlert.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOf(editor)[0];
        map.clickMarker(map.getMarkers().get(0));
        Intent details = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AddAlertInfo.class.getName(), details.getComponent().getClassName());

        AddAlertInfo info = Robolectric.buildActivity(AddAlertInfo.class, details).setup().get();
        ((EditText) info.findViewById(R.id.etAlertTitle)).setText("School");
        info.findViewById(R.id.llDays).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sat")).setChecked(false);
        info.findViewById(R.id.llDevices).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("12")).setChecked(false);
        shadowOf(info).clickMenuItem(android.R.id.home);
        shadowOf(editor).receiveResult(details, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        AlertConfig saved = AlertRepository.getInstance(context).findById(alert.getRowId());
        assertEquals("School", saved.getTitle());
        assertFalse(saved.getDays().optBoolean("sat"));
        assertTrue(saved.getDays().optBoolean("mon"));
        assertEquals(Arrays.asList(11), saved.getDevices());
        assertEquals(310f, saved.getDistanceThreshold(), 0.01f);
        assertTrue(editor.isFinishing());
    }

    /** The card's more button opens its menu; its second entry is remove. */
    private void pickRemove(View row) throws Exception {
        row.findViewById(R.id.ivMoreOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ListView menu = findList(windows.get(windows.size() - 1));
        menu.performItemClick(null, 1, 1);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void storeAlert(int alertId, String type, String title) throws Exception {
        AlertConfig alert = new AlertConfig();
        alert.setAlertId(String.valueOf(alertId));
        alert.setStatus("a");
        alert.setType(type);
        alert.setPayload(new JSONObject("{\"points\":[{\"lat\":40.758,\"lon\":-73.9855}],\"devices\":[\"11\"]}"));
        alert.setTitle(title);
        AlertRepository.getInstance(context).save(alert);
    }

    /** Two stored place alerts are listed; "Gym Club", stored while the Places screen is open, joins them. */
    @Test
    public void placesListShowsEachStoredAlert() throws Exception {
        storeAlert(1, "getClose", "Home");
        storeAlert(2, "getAway", "School");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.openFragment(new ProximityAlertsFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rvAlertsRecyclerView);
        ServerStandIn.await(() -> list.getAdapter().getItemCount() == 2);
        storeAlert(3, "getCloseAway", "Gym Club");
        ServerStandIn.await(() -> list.getAdapter().getItemCount() == 3);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.tvAlertTitle)).getText()).append(';');
        }
        assertEquals("Gym Club;School;Home;", shown.toString());
    }

    @Test
    public void listedAlertIsRemovedOnlyAfterConfirming() throws Exception {
        drawAlert();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.openFragment(new ProximityAlertsFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.rvAlertsRecyclerView);
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Ann, Bob.", ((TextView) row.findViewById(R.id.tvAlertDevices)).getText().toString());

        pickRemove(row);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents).size());
        pickRemove(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("d", AlertRepository.getInstance(context).findAllRecords().get(0).getStatus());
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() > 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Stores the alert for the family's second member Bob (registered on the server), sends it up,
     * lets Bob post the readings (their data, a minute apart), fetches this phone's notifications
     * and opens Main on its timeline.
     */
    public static Main timelineAfter(Context context, ServerStandIn server, AlertConfig alert, String... readings)
            throws Exception {
        SettingsStoreFactory.create(context).setValue("deviceId", "");
        String[] bob = server.familyWithSecond(context, "Bob");
        alert.setStatus("n");
        alert.setDevices(new JSONArray().put(bob[1]));
        AlertRepository.getInstance(context).save(alert);
        AlertsSync alerts = SyncFactory.getDeviceSync(context);
        alerts.disable();
        alerts.runSync();
        long time = System.currentTimeMillis() / 1000 - 60 * readings.length;
        for (String data : readings) {
            server.post("/api/readings", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "POST", "data",
                    "[{\"timestamp\":" + (time += 60) + ",\"data\":" + data + "}]");
        }
        NotificationSync events = SyncFactory.getAppSync(context);
        events.disable();
        events.runSync();
        SignUpSignInTest.forgetEarlierScreens();
        // A family in its trial (the stand-in's new family has no trial days left, and an expired
        // trial's timeline leaves alert occurrences out), its tier read as SplashScreen does at start.
        SettingsStoreFactory.create(context).setValue("accountTrialDays", "7");
        new DeviceAccountStatus(context);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The texts of the timeline's cards of that holder, one list a card, once some show (the timeline may reload). */
    public static List<List<String>> cards(Main main, Class<?> card) throws Exception {
        List<List<String>> found = new ArrayList<>();
        ServerStandIn.await(() -> {
            found.clear();
            RecyclerView timeline = TimelineCardsTest.cards(main);
            for (int i = 0; i < timeline.getChildCount(); i++) {
                if (card.isInstance(timeline.getChildViewHolder(timeline.getChildAt(i)))) {
                    found.add(TimelineCardsTest.texts(timeline.getChildAt(i), new ArrayList<>()));
                }
            }
            return !found.isEmpty();
        });
        return found;
    }


    /** Bob comes into a 300 m place alert's circle and leaves it: this phone's timeline shows both. */
    @Test
    public void aMemberEnteringAndLeavingThePlaceShowsOnTheTimeline() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-server-place.log"));
        try {
            AlertConfig alert = new AlertConfig();
            alert.setType("getCloseAway");
            alert.setTitle("Gym Club");
            alert.setPoints(new JSONArray("[{\"lat\":40.758,\"lon\":-73.9855}]"));
            alert.setDistanceThreshold(300);
            String far = "{\"pos\":{\"loc\":{\"lat\":40.78,\"lon\":-73.9855}}}";
            Main main = timelineAfter(context, server, alert, far,
                    "{\"pos\":{\"loc\":{\"lat\":40.7581,\"lon\":-73.9856}}}", far, far);
            String texts = cards(main, GeofenceCard.class).toString();
            assertTrue(texts, texts.contains("Bob arrived at") && texts.contains("Bob left"));
            assertEquals(texts, 2, texts.split("Bob ").length - 1);
        } finally {
            server.process.destroy();
        }
    }

    /**
     * A saved alert is committed by Main's needAlertSync and AddProximityAlert's onStop at once;
     * the panic's urgent sync meets the scheduled one: each goes up once.
     */
    @Test
    public void newAlertAndPanicReachTheServerOnceWhileOtherSyncsRun() throws Exception {
        drawAlert();
        ServerStandIn server = new ServerStandIn(new File("target/family-server-once.log"));
        try {
            SettingsStoreFactory.create(context).setValue("deviceId", "");
            String[] bob = server.familyWithSecond(context, "Bob");
            Notification3 panic = new Notification3();
            panic.setMessage("Help");
            panic.setUrl("n");
            panic.setSeverity("panic");
            panic.addOtherDevices(context);
            EventRepositoryFactory.create(context).insert(panic);
            for (Runnable run : new Runnable[] {
                    () -> AlertRepository.getInstance(context).commit(),
                    () -> AlertRepository.getInstance(context).commit(),
                    () -> EventRepositoryFactory.create(context).setSyncEnabled(true),
                    () -> DeviceManager.getInstance(context).syncNotifications() }) {
                new Thread(run).start();
            }
            ServerStandIn.await(() -> "a".equals(AlertRepository.getInstance(context).findAll().get(0).getStatus()));
            Thread.sleep(1000);
            JSONObject alerts = server.post("/api/alerts", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "GET").getJSONObject("data");
            assertEquals(alerts.toString(), 1, alerts.getJSONArray("items").length());
            assertEquals(1, AlertRepository.getInstance(context).findAll().size());
            JSONObject notices = server.post("/api/notifications", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "GET").getJSONObject("data");
            assertEquals(notices.toString(), 1, notices.getJSONArray("items").length());
        } finally {
            server.process.destroy();
        }
    }
}
