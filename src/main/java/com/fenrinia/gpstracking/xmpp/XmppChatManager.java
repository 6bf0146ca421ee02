package com.fenrinia.gpstracking.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.xmpp.listeners.ChatListener;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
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
    }

    /** Sends a text to the family and stores it as sent. */
    public void sendMessage(String text) {
        Message message = new Message();
        message.setBody(text);
        if (!sendToFamily(message)) {
            return;
        }
        FamilyMessage record = new FamilyMessage();
        record.setStanzaId(message.getStanzaId());
        record.setStatus("sent");
        record.setSeen(1);
        record.setDeviceIdFrom(ownDeviceId());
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
                FamilyMessage record = new FamilyMessage();
                record.setStanzaId(message.getStanzaId());
                record.setStatus("received");
                record.setDeviceIdFrom(sender);
                record.setDeviceIdTo(ownDeviceId());
                record.setMessage(message.getBody());
                RecordStoreFactory.create(context).addRecord(record);
                notifyMessagesChanged();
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
