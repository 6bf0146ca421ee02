package com.fenrinia.gpstracking.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.fenrinia.gpstracking.xmpp.account.XmppAccountValidator;
import com.fenrinia.gpstracking.xmpp.listeners.ChatListener;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The family chat against Prosody on 127.0.0.1:5222 (started here from stubs/xmpp when it is not running). */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String run = Long.toString(System.nanoTime(), 36);
    private final String own = "a" + run;
    private final String other = "b" + run;
    private XMPPTCPConnection otherDevice;

    @Before
    public void setUp() throws Exception {
        startProsody();
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("xmppHost", "127.0.0.1");
        settings.setValue("deviceId", own);
        settings.setValue("deviceKey", "key-" + own);
        DeviceManager.getStore(context).saveJson(own, new JSONObject("{\"deviceName\":\"Ann\"}"));
        DeviceManager.getStore(context).saveJson(other, new JSONObject("{\"deviceName\":\"Bob\"}"));
    }

    @After
    public void tearDown() {
        if (otherDevice != null) {
            otherDevice.disconnect();
        }
    }

    @Test
    public void messageReachesAnotherFamilyDeviceAndIsStored() throws Exception {
        otherDevice = loginAs(context, other, own);
        PacketCollector received = otherDevice.createPacketCollector(MessageTypeFilter.CHAT);
        assertTrue(new XmppClient(context).connect());

        XmppChatManager.getInstance(context).sendMessage("Dinner at 8");

        Message message = received.nextResult(5000);
        assertEquals("Dinner at 8", message.getBody());
        Cursor sent = StoreFactory.getLocationStore(context).queryWhere("_status = 'sent'");
        assertTrue(sent.moveToFirst());
        assertEquals("Dinner at 8", sent.getString(sent.getColumnIndex("_message")));
        sent.close();
    }

    @Test
    public void messageFromAnotherDeviceIsUnreadUntilTheChatIsShown() throws Exception {
        XmppClient client = new XmppClient(context);
        assertTrue(client.connect());
        final List<List<String>> typing = new ArrayList<List<String>>();
        XmppChatManager.getInstance(context).addChatListener("test", new ChatListener() {
            public void onTypingChanged(List<String> deviceIds) {
                typing.add(deviceIds);
            }

            public void onMessagesChanged() {
            }
        });
        otherDevice = loginAs(context, other, own);
        Message composing = new Message(own + "@localhost", Message.Type.chat);
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        otherDevice.sendStanza(composing);
        otherDevice.sendStanza(new Message(own + "@localhost", "On my way"));

        for (int i = 0; i < 1000 && RecordStoreFactory.create(context).getCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, RecordStoreFactory.create(context).getCount());
        assertEquals("On my way", RecordStoreFactory.create(context).getRecords().get(0).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, typing.get(0).get(0));
        assertTrue(typing.get(1).isEmpty());

        client.resumeChat();
        assertEquals(0, RecordStoreFactory.create(context).getCount());
    }

    @Test
    public void saysSoWhenItCannotConnect() {
        SettingsStoreFactory.create(context).setValue("xmppPort", "1");

        assertFalse(new XmppClient(context).connect());
        assertFalse(new XmppAccountValidator(context).isConnected());
    }

    /** The other family device: a plain Smack client with an account of its own; then back to this device's settings. */
    public static XMPPTCPConnection loginAs(Context context, String other, String own) throws Exception {
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("deviceId", other);
        settings.setValue("deviceKey", "key-" + other);
        try {
            return new XmppAccountValidator(context).login();
        } finally {
            settings.setValue("deviceId", own);
            settings.setValue("deviceKey", "key-" + own);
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
        new ProcessBuilder("prosody", "--config", "stubs/xmpp/prosody.cfg.lua")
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
