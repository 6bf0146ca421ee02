package com.fenrinia.gpstracking.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The real-time session: the map's loop fetches the watched device's positions from the server every 3 s;
 * the watched device, once it allows the request, sends its own every 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeRunnableTest {

    private ServerStandIn server;
    private final List<Message> messages = new ArrayList<>();

    @After
    public void stop() {
        server.process.destroy();
    }

    /** Lets 3 s pass and waits for the session's loop to run what came due. */
    private void threeSecondsPass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Looper each : ShadowLooper.getAllLoopers()) {
            if (each.getThread().getName().startsWith("RealTimeRunnable")) {
                shadowOf(each).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Context context;
    private DeviceSync account;
    private JSONObject second;
    private String token;

    /** This app's device joins a family on the server stand-in, with a second device in it. */
    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ServerStandIn(new File("target/family-server-realtime-session.log"));
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
        account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
        second = server.post("/api/register", "data", "{\"deviceName\":\"Second\",\"cfg\":{}}",
                "familyCode", settings.getValue("familyCode")).getJSONObject("data");
        token = server.post("/api/signIn", "deviceId", second.getString("deviceId"), "deviceKey",
                second.getString("deviceKey")).getJSONObject("token").getString("key");
    }

    @Test
    public void theSessionFetchesTheOtherDevicesPositionsUntilItIsPaused() throws Exception {
        RealTimeSync request = ServiceFactory.create(context);
        request.disable();
        request.setDeviceId(second.getString("deviceId"));
        request.requestRealTime(1700000000);
        server.post("/api/realTime", "deviceId", second.getString("deviceId"), "deviceKey", second.getString("deviceKey"),
                "token", token, "act", "position", "requestId", "1700000000",
                "data", "{\"reading\":{\"pos\":{\"loc\":{\"lat\":1.5}}},\"time\":1700000002000}");

        RealTimeRunnable.stopRealTime();
        RealTimeRunnable.getRealTimePositions("1700000000", second.getString("deviceId"),
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        messages.add(Message.obtain(msg));
                    }
                });
        threeSecondsPass();
        for (int i = 0; i < 1000 && messages.isEmpty(); i++) {
            // the fetch's answer comes back from the server on the session's thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, messages.get(0).what);
        assertEquals(1700000002000L, new JSONObject(new JSONObject(messages.get(0).getData().getString("response"))
                .getString("data")).getLong("time"));

        RealTimeRunnable.pauseRealTime();
        threeSecondsPass();
        // the last fetch's answer may come back after the end message
        assertTrue(messages.stream().anyMatch(m -> m.what == 3));
        assertEquals(null, RealTimeRunnable.getInstance());
    }

    @Test
    public void allowingTheOtherDevicesRequestSendsThisDevicesPositionToIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        account.fetchDevices();
        // sent a minute and a half before this phone's sync fetches it
        String requestId = String.valueOf(ApiUtils.toUnixSeconds(Calendar.getInstance()) - 90);
        server.post("/api/realTime", "deviceId", second.getString("deviceId"), "deviceKey", second.getString("deviceKey"),
                "token", token, "act", "request", "requestId", requestId,
                "targetDeviceId", DeviceManager.create(context).getCurrentDevice().getDeviceId());

        // fetched on the sync's own thread, as the scheduler runs it
        SyncFactory.getAppSync(context).runSync();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ServerStandIn.await(() -> shadowOf(manager).getNotification(12) != null);
        Notification request = shadowOf(manager).getNotification(12);
        assertEquals(context.getString(com.fenrinia.gpstracking.R.string.grant), request.actions[0].title.toString());
        request.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7);
        fix.setLongitude(-9.1);
        fix.setAccuracy(5);
        fix.setTime(1700000005000L);
        locations.simulateLocation(fix);
        threeSecondsPass();

        JSONArray[] positions = new JSONArray[1];
        ServerStandIn.await(() -> (positions[0] = server.post("/api/realTime", "deviceId", second.getString("deviceId"),
                "deviceKey", second.getString("deviceKey"), "token", token, "act", "fetch", "requestId", requestId)
                .getJSONObject("data").getJSONObject("session").getJSONArray("positions")).length() > 0);
        RealTimeRunnable.pauseRealTime();
        threeSecondsPass();
        assertEquals(1700000005000L, positions[0].getJSONObject(0).getLong("time"));
    }
}
