package com.brarinix.fenrinia.api.sending;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.NotificationStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.messages.OutgoingMessage;
import com.brarinix.fenrinia.api.sync.DeviceCommSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Sends the family's chat messages through the server, over the device communications: send
 * queues a message as a new "msg" item, and syncMessages runs that sync (DeviceCommSync), which
 * uploads what is queued and stores what the other devices sent.
 */
public final class MessageSender {

    private final Context context;

    MessageSender(Context context) {
        this.context = context;
    }

    /** Queues the message; with now, the sync runs at once on this thread. */
    public void send(OutgoingMessage message, boolean now) {
        try {
            NotificationStore store = StoreFactory.getProfileStore(context);
            store.prepare();
            store.saveNotification(message.toEntity());
        } catch (Exception e) {
            Logger.error(getClass().getName(), "send(): " + e.getMessage());
        }
        if (now) {
            syncMessages();
        }
    }

    /** Runs the device communications sync and waits for it: call it off the main thread. */
    public void syncMessages() {
        try {
            DeviceCommSync sync = SyncFactory.getStatusSync(context);
            sync.disable();
            sync.runSync();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "syncMessages(): " + e.getMessage());
        }
    }
}
