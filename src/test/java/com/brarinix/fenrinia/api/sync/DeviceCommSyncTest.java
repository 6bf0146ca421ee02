package com.brarinix.fenrinia.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.brarinix.fenrinia.api.agenda.NotificationStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync2.SyncEntity;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's sync against the server stand-in (stubs/server), started as a child process. The
 * family's second device is played by the test's own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommSyncTest {

    private ServerStandIn standIn;
    private Process server;
    private String base;
    private Context context;
    private SettingsStore settings;
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        standIn = new ServerStandIn(new File("target/family-server.log"));
        server = standIn.process;
        base = standIn.base;
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, base);
        MessageRelay.registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        });
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /** A request of the second device, sent as the app would. */
    private JSONObject post(String path, String... params) throws Exception {
        return standIn.post(path, params);
    }

    private DeviceSync registerThisDevice() throws Exception {
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
        return account;
    }

    private DeviceCommSync deviceComm() throws Exception {
        DeviceCommSync sync = SyncFactory.getStatusSync(context);
        sync.disable();
        return sync;
    }

    private NotificationStore queueMessage(String text) throws Exception {
        SyncEntity message = new SyncEntity(context);
        message.setType("msg");
        message.setStatus("new");
        message.setJsonData(new JSONObject().put("text", text).toString());
        NotificationStore store = StoreFactory.getProfileStore(context);
        store.prepare();
        store.saveNotification(message);
        return store;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void devicesOfOneFamilyExchangeTheirItems() throws Exception {
        registerThisDevice();
        String deviceId = settings.getValue("deviceId");
        assertNotNull(deviceId);
        assertNotNull(settings.getValue("deviceKey"));
        assertNotNull(settings.getValue("httpToken"));

        JSONObject second = post("/api/register", "data", "{\"deviceName\":\"Second\"}",
                "familyCode", settings.getValue("familyCode")).getJSONObject("data");
        String[] auth = { "deviceId", second.getString("deviceId"), "deviceKey", second.getString("deviceKey"),
                "token", post("/api/signIn", "deviceId", second.getString("deviceId"),
                        "deviceKey", second.getString("deviceKey")).getJSONObject("token").getString("key") };

        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.fetchDevices();
        assertNotNull(DeviceManager.getInstance(context).getDevice(second.getString("deviceId")));

        post("/api/deviceComm", auth[0], auth[1], auth[2], auth[3], auth[4], auth[5], "cmd", "POST",
                "data", "[{\"type\":\"msg\",\"data\":{\"text\":\"from the second\"}}]");
        NotificationStore store = queueMessage("from the first");
        deviceComm().runSync();
        idle();

        assertTrue(store.getNewMessageNotifications().isEmpty());
        assertTrue(codes.contains(65));
        assertTrue(codes.contains(69));
        JSONArray got = new JSONArray(post("/api/deviceComm", auth[0], auth[1], auth[2], auth[3], auth[4], auth[5],
                "cmd", "GET").getString("data"));
        assertEquals("from the first", got.getJSONObject(0).getJSONObject("data").getString("text"));
        assertEquals(deviceId, got.getJSONObject(0).getString("senderDeviceId"));
    }

    @Test
    public void aStaleTokenIsReplacedAndTheNextCallPasses() throws Exception {
        registerThisDevice();
        String token = settings.getValue("httpToken");
        settings.setValue("httpToken", "stale");
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.fetchDevices();
        idle();
        assertEquals(token, settings.getValue("httpToken"));
        assertTrue(codes.contains(2));

        codes.clear();
        account.fetchDevices();
        idle();
        assertTrue(codes.contains(1));
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesTheItemsQueued() throws Exception {
        registerThisDevice();
        NotificationStore store = queueMessage("waiting");
        try (ServerSocket silent = new ServerSocket(0)) {
            settings.setValue(StringKeys.BASE_URL_SETTING, "http://127.0.0.1:" + silent.getLocalPort());
            codes.clear();
            deviceComm().runSync();
        }
        idle();
        assertEquals(1, store.getNewMessageNotifications().size());
        assertTrue(codes.toString(), codes.containsAll(java.util.Arrays.asList(66, 67, 71, 72)));
    }
}
