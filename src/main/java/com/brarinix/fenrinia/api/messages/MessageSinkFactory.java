package com.brarinix.fenrinia.api.messages;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Where the app drops what it sends to the family: agenda events are stored as unsynced (the
 * device communications carry them), and flush sends the queued notifications.
 */
public final class MessageSinkFactory {

    private final Context context;

    private MessageSinkFactory(Context context) {
        this.context = context;
    }

    public static MessageSinkFactory create(Context context) {
        return new MessageSinkFactory(context);
    }

    public void addMessage(GroupFilter event) {
        if (event != null) {
            AgendaDao dao = new AgendaDao(context);
            dao.open();
            dao.save(event);
        }
    }

    public void flush() {
        try {
            SyncFactory.getAppSync(context).runSync();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "flush(): " + e.getMessage());
        }
    }
}
