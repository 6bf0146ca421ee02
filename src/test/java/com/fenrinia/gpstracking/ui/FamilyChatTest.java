package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.account.AccountAccessRules;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.emojicons.EmojiconEditText;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.MessagesAdapter;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.xmpp.XmppChatTest;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The family chat screen (NewMessagesFragment), as Main opens it for goToChatScreen, against Prosody. */
@RunWith(RobolectricTestRunner.class)
public class FamilyChatTest {

    private final Context context = RuntimeEnvironment.getApplication();
    // Device ids are numbers; a new pair each run, as Prosody keeps its accounts.
    private final long run = 100000000 + System.nanoTime() % 100000000;
    private final String own = Long.toString(run);
    private final String other = Long.toString(run + 100000000);
    private XMPPTCPConnection otherDevice;
    private ActivityController<Main> controller;

    /** This child device "Ann" and a second family device "Bob", each with a chat account. */
    @Before
    public void family() throws Exception {
        XmppChatTest.startProsody();
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("xmppHost", "127.0.0.1");
        settings.setValue("deviceId", own);
        settings.setValue("deviceKey", "key-" + own);
        AccountAccessRules.saveAccountInfo(new JSONObject("{\"accountCtime\":1000,\"accountId\":1234567}"), context);
        DeviceManager.getStore(context).saveJson(own, new JSONObject().put("deviceName", "Ann")
                .put("cfg", new JSONObject().put("deviceUserType", "child")));
        DeviceManager.getStore(context).saveJson(other, new JSONObject().put("deviceName", "Bob"));
        otherDevice = XmppChatTest.loginAs(context, other, "key-" + other);
    }

    @After
    public void tearDown() {
        otherDevice.disconnect();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private Main openChat() {
        Intent intent = new Intent(context, Main.class).putExtra("goToChatScreen", true);
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        Main main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewMessagesFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        return main;
    }

    /** The texts of the chat list's rows. */
    private static String shown(Main main) throws InterruptedException {
        ListView list = main.findViewById(R.id.lvMessages);
        // The list's loader reloads on a worker thread when the store changes.
        for (int i = 0; i < 1000 && !(list.getAdapter() instanceof MessagesAdapter); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View balloon = row.findViewById(R.id.trLeftMessage);
            if (balloon.getVisibility() != View.VISIBLE) {
                balloon = row.findViewById(R.id.trRightMessage);
            }
            texts.append(((TextView) balloon.findViewById(R.id.messageText)).getText()).append('|');
        }
        return texts.toString();
    }

    @Test
    public void typedMessageReachesTheOtherDeviceAndShowsInTheList() throws Exception {
        PacketCollector received = otherDevice.createPacketCollector(MessageTypeFilter.CHAT);
        assertTrue(ZmApplication.getXmppClient().connect());
        Main main = openChat();

        ((EmojiconEditText) main.findViewById(R.id.etMessenger)).setText("   ");
        main.findViewById(R.id.btnSendMessage).performClick();
        assertEquals(main.getString(R.string.message_cant_be_empty), ShadowToast.getTextOfLatestToast());

        ((EmojiconEditText) main.findViewById(R.id.etMessenger)).setText("Dinner at 8");
        main.findViewById(R.id.btnSendMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Message message;
        do {
            message = received.nextResult(5000);
        } while (message != null && message.getBody() == null);
        assertEquals("the blank text is not sent", "Dinner at 8", message.getBody());
        Message again;
        while ((again = received.nextResult(500)) != null) {
            assertNull("sent once", again.getBody());
        }
        assertEquals("", ((EmojiconEditText) main.findViewById(R.id.etMessenger)).getText().toString());
        assertEquals("Dinner at 8|", shown(main));
    }

    @Test
    public void aMessageTypedWhileTheChatIsNotConnectedGoesOutWhenItConnects() throws Exception {
        PacketCollector received = otherDevice.createPacketCollector(MessageTypeFilter.CHAT);
        SettingsStoreFactory.create(context).setValue("xmppPort", "1");
        Main main = openChat();

        ((EmojiconEditText) main.findViewById(R.id.etMessenger)).setText("Back at 6");
        main.findViewById(R.id.btnSendMessage).performClick();
        assertEquals("Back at 6|", shown(main));
        assertEquals(1, RecordStoreFactory.create(context).getNewRecords().size());

        SettingsStoreFactory.create(context).setValue("xmppPort", "5222");
        assertTrue(ZmApplication.getXmppClient().connect());
        Message message;
        do {
            message = received.nextResult(5000);
        } while (message != null && message.getBody() == null);
        assertEquals("Back at 6", message.getBody());
        assertTrue(RecordStoreFactory.create(context).getNewRecords().isEmpty());
    }

    @Test
    public void messageFromAnotherDeviceIsUnreadUntilTheChatIsShown() throws Exception {
        assertTrue(ZmApplication.getXmppClient().connect());
        otherDevice.sendStanza(new Message(own + "@localhost", "On my way"));
        for (int i = 0; i < 1000 && RecordStoreFactory.create(context).getUnreadCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, RecordStoreFactory.create(context).getUnreadCount());

        Main main = openChat();

        assertEquals(0, RecordStoreFactory.create(context).getUnreadCount());
        assertEquals("On my way|", shown(main));
    }

    @Test
    public void anotherDeviceTypingShowsItsNameUnderTheTitleUntilItPauses() throws Exception {
        assertTrue(ZmApplication.getXmppClient().connect());
        Main main = openChat();
        TextView subtitle = main.findViewById(R.id.tvSubTitle);

        typing(ChatState.composing);
        for (int i = 0; i < 1000 && subtitle.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Bob " + main.getString(R.string.is_typing), subtitle.getText().toString());

        typing(ChatState.paused);
        for (int i = 0; i < 1000 && subtitle.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(subtitle.getVisibility() == View.VISIBLE);
    }

    private void typing(ChatState state) throws Exception {
        Message message = new Message(own + "@localhost", Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        otherDevice.sendStanza(message);
    }

    @Test
    public void saysSoWhenItCannotConnectAndGoesBackToTheTimeline() {
        SettingsStoreFactory.create(context).setValue("xmppPort", "1");
        assertFalse(ZmApplication.getXmppClient().connect());
        Main main = openChat();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.xmpp_account_validator_error_desc), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapTimelineFragment.class, main.getCurrentFragment().getClass());
    }

    @Test
    public void typedEmojiShowsAsItsImage() throws Exception {
        assertTrue(ZmApplication.getXmppClient().connect());
        Main main = openChat();
        EmojiconEditText input = main.findViewById(R.id.etMessenger);

        input.append("Hi \uD83D\uDE00");

        Editable text = input.getText();
        DynamicDrawableSpan[] spans = text.getSpans(0, text.length(), DynamicDrawableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertNotNull(spans[0].getDrawable());
    }
}
