package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngineTest;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.NotificationSync;
import com.brarinix.fenrinia.api.sync.ReadingsSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** A check-in asked of another member goes to that member through the server, and its answer shows. */
@RunWith(RobolectricTestRunner.class)
public class CheckinRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServerStandIn server;
    private String[] bob;

    @Before
    public void family() throws Exception {
        server = new ServerStandIn(new File("target/checkin-server.log"));
        bob = server.familyWithSecond(context, "Bob");
    }

    @After
    public void stop() {
        server.process.destroy();
        Main.currentFragment = null;
        CheckinPoller.pendingDevices.clear();
    }

    @Test
    public void askedCheckinReachesTheMemberAndItsPlaceShows() throws Exception {
        SettingsStore settings = SettingsStoreFactory.create(context);
        server.post("/api/account", "deviceId", settings.getValue("deviceId"), "deviceKey", settings.getValue("deviceKey"),
                "token", settings.getValue("httpToken"), "cmd", "POST", "data", "{\"deviceName\":\"Ann\"}");
        SyncFactory.getAccountSync(context).fetchDevices();
        Main main = Robolectric.buildActivity(Main.class,
                new Intent(context, Main.class).putExtra("goToWhereIsMyFamily", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        bobs(main, R.id.btnAskCheckin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.ask_checkin_waiting_button), bobs(main, R.id.btnAskCheckin).getText().toString());

        JSONObject[] request = new JSONObject[1];
        ServerStandIn.await(() -> {
            JSONArray items = server.post("/api/notifications", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5],
                    "cmd", "GET").getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if ("checkinRequest".equals(items.getJSONObject(i).optString("eventType"))) request[0] = items.getJSONObject(i);
            }
            return request[0] != null;
        });
        assertEquals(bob[1], request[0].getJSONObject("data").getJSONArray("devices").getString(0));

        Reading answer = new Reading();
        answer.setData(new JSONObject());
        answer.setLatitude(41.3);
        answer.setLongitude(2.3);
        server.post("/api/readings", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "POST", "data",
                "[{\"timestamp\":" + (System.currentTimeMillis() / 1000) + ",\"data\":" + answer.getData() + "}]");
        for (int i = 0; i < 30 && !String.valueOf(bobs(main, R.id.tvLatitude)).contains("41.3"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue(bobs(main, R.id.tvLatitude).getText().toString().startsWith("41.3"));
        assertEquals(main.getString(R.string.ask_a_checkin_sub), bobs(main, R.id.btnAskCheckin).getText().toString());
        // Bob's answer, not this device's check-in: no "you checked in", and the family list stays.
        assertTrue(main.getCurrentFragment() instanceof WhereIsMyFamilyFragment);
        assertFalse(main.getString(R.string.toast_own_checkin_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMembersCheckinRequestIsAnsweredWithThisDevicesCheckinReading() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("locationTimeout", "1");
        settings.setValue("locationAccuracyMaxRetries", "0");
        LocationEngineTest.newProcess();
        String own = settings.getValue("deviceId");
        server.post("/api/notifications", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "POST", "data",
                "[{\"eventType\":\"checkinRequest\",\"data\":{\"devices\":[\"" + own + "\"]}}]");

        NotificationSync events = SyncFactory.getAppSync(context);
        events.disable();
        events.runSync();
        // The check-in's cycle listens on this device's location manager, and its fix answers.
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        ServerStandIn.await(() -> !locations.getLocationUpdateListeners().isEmpty());
        Location fix = LocationEngineTest.fix(LocationManager.NETWORK_PROVIDER, 20, System.currentTimeMillis());
        locations.simulateLocation(fix);
        ServerStandIn.await(() -> !StoreFactory.getReadingStore(context).getUnsentReadings("10").isEmpty());
        new ReadingsSync(context).runSync();

        JSONArray readings = server.post("/api/readings", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "GET",
                "targetDeviceId", own, "from", "0", "to", String.valueOf(Integer.MAX_VALUE)).getJSONObject("data").getJSONArray("items");
        assertEquals(1, readings.length());
        JSONObject reading = readings.getJSONObject(0).getJSONObject("data");
        assertEquals(fix.getLatitude(), reading.getJSONObject("pos").getJSONObject("loc").getDouble("lat"), 1e-6);
        assertEquals(1, reading.getInt("fromCheckin"));
    }

    /** That view of Bob's row in the family list. */
    private static TextView bobs(Main main, int viewId) {
        LinearLayout list = main.findViewById(R.id.familyMemberLinearLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Bob".equals(((TextView) row.findViewById(R.id.txtProfileName)).getText().toString())) {
                return row.findViewById(viewId);
            }
        }
        return null;
    }
}
