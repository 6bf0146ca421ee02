package com.fenrinia.gpstracking.xmpp;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.records.RecordStore;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.xmpp.account.XmppAccountValidator;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The app's connection to the family chat server (ZmApplication.getXmppClient()).
 */
public final class XmppClient {

    private final Context context;

    public XmppClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Logs in with the device's chat account and hands the connection to the chat manager, which
     * then sends what waited and goes on sending and receiving. Blocks: call it off the main thread.
     *
     * @return whether the chat is connected.
     */
    public boolean connect() {
        XmppChatManager chat = XmppChatManager.getInstance(context);
        // One login at a time: the app's start, a saved account and the chat screen may all ask.
        synchronized (chat) {
            if (chat.isConnected()) {
                return true;
            }
            try {
                XMPPTCPConnection connection = new XmppAccountValidator(context).login();
                ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
                chat.setConnection(connection);
                return true;
            } catch (Exception e) {
                Logger.logException(getClass().getName(), "connect", e);
                return false;
            }
        }
    }

    /** The chat screen is shown: the messages received so far count as read. */
    public void resumeChat() {
        RecordStore store = RecordStoreFactory.create(context);
        boolean changed = false;
        for (FamilyMessage message : store.getRecords()) {
            if ("received".equals(message.getStatus())) {
                message.setSeen(1);
                store.addRecord(message);
                changed = true;
            }
        }
        if (changed) {
            XmppChatManager.getInstance(context).notifyMessagesChanged();
        }
    }
}
