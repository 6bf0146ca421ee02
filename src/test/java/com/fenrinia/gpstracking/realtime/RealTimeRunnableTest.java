package com.fenrinia.gpstracking.realtime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The map's real-time session: the loop fetches the watched device's positions from the server every 3 s. */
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

    @Test
    public void theSessionFetchesTheOtherDevicesPositionsUntilItIsPaused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new ServerStandIn(new File("target/family-server-realtime-session.log"));
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
        JSONObject second = server.post("/api/register", "data", "{\"deviceName\":\"Second\",\"cfg\":{}}",
                "familyCode", settings.getValue("familyCode")).getJSONObject("data");
        String token = server.post("/api/signIn", "deviceId", second.getString("deviceId"), "deviceKey",
                second.getString("deviceKey")).getJSONObject("token").getString("key");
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
        for (int i = 0; i < 200 && messages.isEmpty(); i++) {
            // the fetch's answer comes back from the server on the session's thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, messages.get(0).what);
        assertEquals(1700000002000L, new JSONObject(new JSONObject(messages.get(0).getData().getString("response"))
                .getString("data")).getLong("time"));

        RealTimeRunnable.pauseRealTime();
        threeSecondsPass();
        assertEquals(3, messages.get(messages.size() - 1).what);
        assertEquals(null, RealTimeRunnable.getInstance());
    }
}
