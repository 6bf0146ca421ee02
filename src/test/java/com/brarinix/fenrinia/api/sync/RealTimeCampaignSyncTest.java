package com.brarinix.fenrinia.api.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.fenrinia.api.agenda.CampaignControlDao;
import com.brarinix.fenrinia.api.agenda.CampaignControlStore;
import com.brarinix.fenrinia.api.agenda.CampaignDao;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.services.ServiceFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Real time, campaigns and password recovery against the server stand-in; the test plays the second device. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeCampaignSyncTest {

    private Process server;
    private String base;
    private Context context;
    private SettingsStore settings;
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain(msg);
            messages.add(copy);
        }
    };

    @Before
    public void start() throws Exception {
        File state = new File("target/family-server-campaigns.json");
        Files.write(state.toPath(), ("{\"campaigns\":[{\"id\":\"c7\",\"type\":\"RewardedVideo\",\"adUID\":\"unit-1\","
                + "\"events\":[{\"event\":\"enter\",\"place\":\"Main\"}],\"conditions\":{\"maxNumberToShow\":\"3\"}}]}").getBytes());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/FamilyServer.java",
                String.valueOf(port), state.getPath()).redirectErrorStream(true)
                .redirectOutput(new File("target/family-server-realtime.log")).start();
        base = "http://127.0.0.1:" + port;
        for (int i = 0; i < 1000 && !listening(port); i++) {
            Thread.sleep(100);
        }
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, base);
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
        MessageRelay.registerHandler(handler);
    }

    private static boolean listening(int port) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    @After
    public void stop() {
        server.destroy();
    }

    private JSONObject post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.substring(1).getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Registers the second device in this family and returns its credentials and session token. */
    private String[] secondDevice(String cfg) throws Exception {
        JSONObject second = post("/api/register", "data", "{\"deviceName\":\"Second\",\"cfg\":" + cfg + "}",
                "familyCode", settings.getValue("familyCode")).getJSONObject("data");
        return new String[] { "deviceId", second.getString("deviceId"), "deviceKey", second.getString("deviceKey"),
                "token", post("/api/signIn", "deviceId", second.getString("deviceId"), "deviceKey",
                        second.getString("deviceKey")).getJSONObject("token").getString("key") };
    }

    private RealTimeSync realTime(String deviceId) {
        RealTimeSync sync = ServiceFactory.create(context);
        sync.disable();
        sync.setHandler(handler);
        sync.setDeviceId(deviceId);
        return sync;
    }

    @Test
    public void aRealTimeRequestReachesTheOtherDeviceAndItsPositionsComeBack() throws Exception {
        String[] second = secondDevice("{}");
        realTime(second[1]).requestRealTime(1700000000);
        JSONObject request = post("/api/notifications", second[0], second[1], second[2], second[3], second[4], second[5],
                "cmd", "GET").getJSONObject("data").getJSONArray("items").getJSONObject(0);
        assertEquals("realTimeRequest", request.getString("eventType"));
        assertEquals(1700000000, request.getInt("cTime"));

        post("/api/realTime", second[0], second[1], second[2], second[3], second[4], second[5], "act", "position",
                "requestId", "1700000000", "data", "{\"reading\":{\"pos\":{\"loc\":{\"lat\":1.5}}},\"time\":1700000002000}");
        realTime(second[1]).fetchRealTime(1700000000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.get(messages.size() - 1).what);
        JSONObject position = new JSONObject(new JSONObject(messages.get(messages.size() - 1).getData()
                .getString("response")).getString("data"));
        assertEquals(1700000002000L, position.getLong("time"));

        post("/api/realTime", second[0], second[1], second[2], second[3], second[4], second[5], "act", "decline",
                "requestId", "1700000000");
        realTime(second[1]).fetchRealTime(1700000000);
        realTime(second[1]).fetchRealTime(1700000001);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RealTimeSync.MSG_CANCEL_ERROR, messages.get(messages.size() - 2).what);
        assertEquals(RealTimeSync.MSG_SYNC_ERROR, messages.get(messages.size() - 1).what);
    }

    @Test
    public void aReplyThatIsNotJsonTellsTheScreenItsFailureOnce() throws Exception {
        com.sun.net.httpserver.HttpServer page = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>Down for maintenance</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            settings.setValue(StringKeys.BASE_URL_SETTING, "http://127.0.0.1:" + page.getAddress().getPort());
            messages.clear();
            realTime("2").requestRealTime(1700000000);
            shadowOf(Looper.getMainLooper()).idle();
            int errors = 0;
            for (Message message : messages) {
                errors += message.what == RealTimeSync.MSG_SYNC_ERROR ? 1 : 0;
            }
            assertEquals(1, errors);
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void fetchedCampaignsLandInTheCampaignStores() {
        final boolean[] done = { false };
        CampaignSync sync = new CampaignSync(context);
        sync.disable();
        sync.setSuccessListener(() -> done[0] = true);
        sync.requestCampaigns();
        sync.requestCampaigns();

        assertTrue(done[0]);
        assertEquals("unit-1", new CampaignDao(context).getByForeignId("c7").getAdUid());
        List<CampaignControlStore> controls = new CampaignControlDao(context).getAll();
        assertEquals(1, controls.size());
        assertEquals(1, controls.get(0).loadEvents().size());
        assertEquals("3", controls.get(0).loadConditions().get(0).getValue());
    }

    @Test
    public void aPasswordRecoveryIsSentOnlyForAKnownEmail() throws Exception {
        secondDevice("{\"deviceEmail\":\"second@family.example\"}");
        for (String email : new String[] { "second@family.example", "nobody@family.example" }) {
            RemoteActionSync recovery = new RemoteActionSync(context);
            recovery.disable();
            recovery.setEmail(email);
            recovery.runSync();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        for (Message message : messages) {
            codes.add(message.what);
        }
        assertEquals(List.of(54, 55), codes.subList(codes.size() - 2, codes.size()));
        assertTrue(new String(Files.readAllBytes(new File("target/family-server-realtime.log").toPath()))
                .contains("mail to second@family.example"));
    }
}
