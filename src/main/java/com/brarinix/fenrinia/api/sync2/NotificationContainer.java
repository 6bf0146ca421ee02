package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.NotificationStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;

/**
 * Items kept as rows of the notifications table: status "new" is queued, "a" went to the
 * server, "received" came from another device.
 */
abstract class NotificationContainer extends TypedContainer {

    NotificationContainer(Context context, String type) {
        super(context, type);
    }

    protected final NotificationStore store() throws Exception {
        NotificationStore store = StoreFactory.getProfileStore(context);
        store.prepare();
        return store;
    }

    @Override
    protected final void mark(SyncEntity entity, boolean sent) {
        entity.setStatus(sent ? "a" : "new");
        try {
            store().saveNotification(entity);
        } catch (Exception e) {
            // No store: the row keeps its status.
        }
    }

    @Override
    protected void store(SyncEntity entity) throws Exception {
        entity.setStatus("received");
        store().saveNotification(entity);
    }
}
