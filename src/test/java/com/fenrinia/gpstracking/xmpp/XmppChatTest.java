package com.fenrinia.gpstracking.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.api.sending.MessageSenderFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.emojicons.EmojiconEditText;
import com.fenrinia.gpstracking.Launch;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.xmpp.account.XmppAccountValidator;
import com.fenrinia.gpstracking.xmpp.listeners.ChatListener;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.util.List;

/**
 * The family chat of devices registered with the server stand-in, against Prosody on
 * 127.0.0.1:5222 (started here from stubs/xmpp when it is not running).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStoreFactory.create(context);
    private ServerStandIn server;
    private String[] bob;
    private XMPPTCPConnection otherDevice;

    @Before
    public void setUp() throws Exception {
        startProsody();
        server = new ServerStandIn(new File("target/family-server-chat.log"));
        Launch.useServer(context, server.base);
    }

    @After
    public void tearDown() {
        server.process.destroy();
        if (otherDevice != null) {
            otherDevice.disconnect();
        }
    }

    /**
     * "Bob" starts a family on the server and this device signs up into it as the sign-up screens
     * do (PhoneSignIn); Bob's chat is logged in. The app is not started again.
     */
    private void signUpIntoBobsFamily() throws Exception {
        JSONObject data = server.post("/api/register", "data", "{\"deviceName\":\"Bob\"}").getJSONObject("data");
        settings.setValue("familyCode", data.getString("familyCode"));
        assertTrue(ServerStandIn.signUp(context, null, null));
        bob = new String[] { "deviceId", data.getString("deviceId"), "deviceKey", data.getString("deviceKey"), "token",
                server.post("/api/signIn", "deviceId", data.getString("deviceId"), "deviceKey", data.getString("deviceKey"))
                        .getJSONObject("token").getString("key") };
        otherDevice = loginAs(context, bob[1], bob[3]);
        ServerStandIn.await(() -> XmppChatManager.getInstance(context).isConnected());
    }

    /** Types the text into the chat screen, as Main opens it, and sends it. */
    private void sendFromTheChatScreen(String text) {
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class,
                new Intent(context, Main.class).putExtra("goToChatScreen", true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((EmojiconEditText) screen.get().findViewById(R.id.etMessenger)).setText(text);
        screen.get().findViewById(R.id.btnSendMessage).performClick();
        screen.pause().stop().destroy();
    }

    private static String nextBody(PacketCollector received) throws Exception {
        Message message;
        do {
            message = received.nextResult(5000);
        } while (message != null && message.getBody() == null);
        return message == null ? null : message.getBody();
    }

    @Test
    public void aNewUserSignsUpAndChatsWithoutStartingTheAppAgain() throws Exception {
        signUpIntoBobsFamily();
        PacketCollector received = otherDevice.createPacketCollector(MessageTypeFilter.CHAT);

        sendFromTheChatScreen("Hello Bob");

        assertEquals("Hello Bob", nextBody(received));
        // the chat talks over TLS
        assertTrue(otherDevice.isSecureConnection());
    }

    @Test
    public void devicesOfAFreshServerStandInRunCanChat() throws Exception {
        // An earlier run: its devices made their chat accounts, which Prosody keeps.
        signUpIntoBobsFamily();
        otherDevice.disconnect();
        server.process.destroy();
        startProsody();
        for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "familyCode" }) {
            settings.setValue(key, "");
        }
        DeviceManager.getStore(context).clearAll();

        server = new ServerStandIn(new File("target/family-server-chat.log"));
        Launch.useServer(context, server.base);
        signUpIntoBobsFamily();
        PacketCollector received = otherDevice.createPacketCollector(MessageTypeFilter.CHAT);
        XmppChatManager.getInstance(context).sendMessage("Second run");
        assertEquals("Second run", nextBody(received));
    }

    @Test
    public void aChatMessageGoesThroughTheServerTooWithItsPosition() throws Exception {
        signUpIntoBobsFamily();
        Reading reading = new Reading();
        reading.setData(new JSONObject());
        reading.setDeviceId(settings.getValue("deviceId"));
        reading.setTimestamp((int) (System.currentTimeMillis() / 1000));
        reading.setVisibility(1);
        reading.setLatitude(52.52);
        reading.setLongitude(13.4);
        StoreFactory.getReadingStore(context).saveReading(reading);
        PacketCollector received = otherDevice.createPacketCollector(MessageTypeFilter.CHAT);

        sendFromTheChatScreen("At the station");

        Message chat;
        do {
            chat = received.nextResult(5000);
        } while (chat != null && chat.getBody() == null);
        JSONArray items = new JSONArray();
        for (int i = 0; i < 100 && items.length() == 0; i++) {
            Thread.sleep(100);
            items = new JSONArray(server.post("/api/deviceComm", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "GET")
                    .getString("data"));
        }
        JSONObject message = items.getJSONObject(0).getJSONObject("data");
        assertEquals("At the station", message.getString("msg"));
        assertEquals(52.52, message.getDouble("lat"), 1e-9);
        assertEquals(13.4, message.getDouble("lon"), 1e-9);
        assertEquals(chat.getStanzaId(), message.getString("stanzaId"));
    }

    @Test
    public void aMessageThatComesBothWaysIsShownOnce() throws Exception {
        signUpIntoBobsFamily();
        Message chat = new Message(settings.getValue("deviceId") + "@localhost", "On my way");
        chat.setType(Message.Type.chat);
        server.post("/api/deviceComm", bob[0], bob[1], bob[2], bob[3], bob[4], bob[5], "cmd", "POST", "data",
                new JSONArray().put(new JSONObject().put("type", "msg").put("data", new JSONObject().put("msg", "On my way")
                        .put("senderDeviceId", bob[1]).put("stanzaId", chat.getStanzaId()))).toString());
        MessageSenderFactory.getInstance(context).syncMessages();
        assertEquals("through the server", 1, RecordStoreFactory.create(context).getCount());
        assertEquals(bob[1], RecordStoreFactory.create(context).getRecords().get(0).getSenderId());

        final boolean[] chatted = new boolean[1];
        XmppChatManager.getInstance(context).addChatListener("both ways", new ChatListener() {
            public void onTypingChanged(List<String> deviceIds) {
            }

            public void onMessagesChanged() {
                chatted[0] = true;
            }
        });
        otherDevice.sendStanza(chat);
        ServerStandIn.await(() -> chatted[0]);
        XmppChatManager.removeChatListener("both ways");
        assertTrue(chatted[0]);
        assertEquals("and through the chat", 1, RecordStoreFactory.create(context).getCount());
    }

    /** Another family device: a plain Smack client logged in with its own account; then back to this device's settings. */
    public static XMPPTCPConnection loginAs(Context context, String deviceId, String deviceKey) throws Exception {
        SettingsStore settings = SettingsStoreFactory.create(context);
        String ownId = settings.getValue("deviceId");
        String ownKey = settings.getValue("deviceKey");
        settings.setValue("deviceId", deviceId);
        settings.setValue("deviceKey", deviceKey);
        try {
            return new XmppAccountValidator(context).login();
        } finally {
            settings.setValue("deviceId", ownId);
            settings.setValue("deviceKey", ownKey);
        }
    }

    /** Starts Prosody unless it runs, and forgets the chat connection of an earlier test. */
    public static void startProsody() throws Exception {
        java.lang.reflect.Field instance = XmppChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (listening()) {
            return;
        }
        new File("/tmp/fenrinia-prosody").mkdirs();
        new ProcessBuilder("stubs/xmpp/start")
                .redirectErrorStream(true).redirectOutput(new File("/tmp/fenrinia-prosody/prosody.log")).start();
        for (int i = 0; i < 1000 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 5222)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
