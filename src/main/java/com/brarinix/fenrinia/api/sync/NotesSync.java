package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.StoreFactory;

/**
 * Notes travel with the device communications (the NoteSync container of DeviceCommSync):
 * sendNote queues the note and runs that sync.
 */
public final class NotesSync extends SyncTask {

    public NotesSync(Context context) {
        super(context);
    }

    @Override
    public void runSync() {
        DeviceCommSync sync = new DeviceCommSync(context);
        sync.enabled = enabled;
        sync.runSync();
    }

    public void sendNote(NoteRecord note) {
        note.setStatus(note.getId() > 0 ? "edited" : "new");
        StoreFactory.getContactStore(context).saveNote(note);
        runSync();
    }
}
