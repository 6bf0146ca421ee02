package com.brarinix.fenrinia.api.notifications;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.agenda.FamilyMessageStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;

/**
 * The count of family messages that the chat notification (id 7) stacks: the unseen messages
 * that came in by push ("gcm").
 */
public final class NotificationCounter {

    private final Context context;

    private NotificationCounter(Context context) {
        this.context = context;
    }

    public static NotificationCounter getInstance(Context context) {
        return new NotificationCounter(context.getApplicationContext());
    }

    /** The stacked messages count as seen, so the next notification starts from zero. */
    public void reset() {
        FamilyMessageStore store = StoreFactory.getLocationStore(context);
        store.openDatabase();
        for (FamilyMessage message : store.listPendingGcmMessages()) {
            message.setSeen(1);
            store.saveMessage(message);
        }
        store.closeDatabase();
    }
}
