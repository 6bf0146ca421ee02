package com.fenrinia.gpstracking.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStore;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.xmpp.listeners.ChatListener;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The family chat: sends the device's messages and typing state to every other family device,
 * stores what comes in as unread family messages and tells the registered listeners.
 */
public final class XmppChatManager {

    private static XmppChatManager instance;
    private static final Map<String, ChatListener> listeners = new ConcurrentHashMap<String, ChatListener>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> typingDevices = new LinkedHashSet<String>();
    private XMPPTCPConnection connection;

    private XmppChatManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized XmppChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new XmppChatManager(context);
        }
        return instance;
    }

    public void addChatListener(String key, ChatListener listener) {
        listeners.put(key, listener);
    }

    public static void removeChatListener(String key) {
        listeners.remove(key);
    }

    public boolean isConnected() {
        return connection != null && connection.isAuthenticated();
    }

    synchronized void setConnection(XMPPTCPConnection connection) {
        this.connection = connection;
        connection.addSyncStanzaListener(incoming, MessageTypeFilter.NORMAL_OR_CHAT);
        // An automatic reconnection logs in again, and sends what waited as this first login does.
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                sendPending();
            }
        });
        sendPending();
    }

    /** The chat is connected: what was typed while it was not goes out now. */
    private synchronized void sendPending() {
        RecordStore store = RecordStoreFactory.create(context);
        for (FamilyMessage pending : store.getNewRecords()) {
            Message message = new Message();
            message.setStanzaId(pending.getStanzaId());
            message.setBody(pending.getMessage());
            if (sendToFamily(message)) {
                pending.setStatus("sent");
                store.addRecord(pending);
                notifyMessagesChanged();
            }
        }
    }

    /**
     * Sends a text to the family and stores it as sent; while the chat is not connected it is
     * stored as new (pending) and goes out when the chat connects.
     *
     * @return the message's stanza id, which the same message carries on its other ways.
     */
    public String sendMessage(String text) {
        Message message = new Message();
        message.setBody(text);
        boolean sent = sendToFamily(message);
        storeMessage(message.getStanzaId(), sent ? "sent" : "new", ownDeviceId(), null, text);
        return message.getStanzaId();
    }

    /** Stores a family message (this device's own ones count as read) and tells the listeners. */
    private void storeMessage(String stanzaId, String status, String from, String to, String text) {
        FamilyMessage record = new FamilyMessage();
        record.setStanzaId(stanzaId);
        record.setStatus(status);
        record.setSeen("received".equals(status) ? 0 : 1);
        record.setDeviceIdFrom(from);
        record.setDeviceIdTo(to);
        record.setMessage(text);
        RecordStoreFactory.create(context).addRecord(record);
        notifyMessagesChanged();
    }

    /** Tells the family whether this device's user is typing. */
    public void setTyping(boolean typing) {
        Message message = new Message();
        message.addExtension(new ChatStateExtension(typing ? ChatState.composing : ChatState.paused));
        sendToFamily(message);
    }

    // One copy of the stanza, with the same id, to each other family device.
    private boolean sendToFamily(Message message) {
        if (!isConnected()) {
            return false;
        }
        message.setType(Message.Type.chat);
        String own = ownDeviceId();
        String domain = connection.getServiceName();
        try {
            for (Device device : DeviceManager.getInstance(context).getDevices()) {
                if (!device.getKey().equals(own)) {
                    message.setTo(XmppStringUtils.completeJidFrom(device.getKey(), domain));
                    connection.sendStanza(message);
                }
            }
            return true;
        } catch (SmackException.NotConnectedException e) {
            Logger.logException(getClass().getName(), "sendToFamily", e);
            return false;
        }
    }

    private String ownDeviceId() {
        return SettingsStoreFactory.create(context).getValue("deviceId");
    }

    private final StanzaListener incoming = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            Message message = (Message) stanza;
            String sender = XmppStringUtils.parseLocalpart(message.getFrom());
            boolean composing = message.hasExtension(ChatStateExtension.NAMESPACE)
                    && ((ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.composing;
            final ArrayList<String> typing;
            synchronized (typingDevices) {
                if (composing ? !typingDevices.add(sender) : !typingDevices.remove(sender)) {
                    typing = null;
                } else {
                    typing = new ArrayList<String>(typingDevices);
                }
            }
            if (typing != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ChatListener listener : listeners.values()) {
                            listener.onTypingChanged(typing);
                        }
                    }
                });
            }
            if (message.getBody() != null) {
                storeMessage(message.getStanzaId(), "received", sender, ownDeviceId(), message.getBody());
            }
        }
    };

    void notifyMessagesChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChatListener listener : listeners.values()) {
                    listener.onMessagesChanged();
                }
            }
        });
    }
}
