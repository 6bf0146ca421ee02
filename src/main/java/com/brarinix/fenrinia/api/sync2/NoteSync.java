package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.NoteDao;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notes: status "new" or "edited" is queued, "sync" went to the server or came from it.
 */
public final class NoteSync extends TypedContainer {

    public NoteSync(Context context) {
        super(context, "note");
    }

    private NoteDao dao() throws Exception {
        NoteDao dao = StoreFactory.getContactStore(context);
        dao.open();
        return dao;
    }

    @Override
    public List<SyncEntity> getEntitiesToSend() {
        List<SyncEntity> entities = new ArrayList<>();
        try {
            for (NoteRecord note : dao().getUnsyncedNotes()) {
                JSONObject data = new JSONObject();
                data.put("noteKey", note.getNoteKey());
                data.put("idCreator", note.getIdCreator());
                data.put("active", note.isActive());
                data.put("createdAt", note.getCreatedAt());
                data.put("properties", note.getProperties());
                data.put("devices", new JSONArray(note.getDevices()));
                entities.add(newEntity(note.getId(), (int) (note.getCreatedAt() / 1000), data));
            }
        } catch (Exception e) {
            return null;
        }
        return entities;
    }

    @Override
    protected void mark(SyncEntity entity, boolean sent) {
        if (!sent) {
            return;
        }
        try {
            NoteDao dao = dao();
            NoteRecord note = dao.getNoteByKey(entity.getData().optString("noteKey"));
            if (note.getId() > 0) {
                note.setStatus("sync");
                dao.saveNote(note);
            }
        } catch (Exception e) {
            // The note stays queued.
        }
    }

    @Override
    protected void store(SyncEntity entity) throws Exception {
        JSONObject data = entity.getData();
        NoteRecord note = new NoteRecord();
        note.setNoteKey(data.getString("noteKey"));
        note.setIdCreator(data.optLong("idCreator"));
        note.setActive(data.optBoolean("active", true));
        note.setCreatedAt(data.optLong("createdAt"));
        note.setProperties(data.optJSONObject("properties") == null ? new JSONObject() : data.getJSONObject("properties"));
        note.setStatus("sync");
        dao().saveNote(note);
        // The notes lists reload on message 93.
        MessageRelay.broadcast(93);
    }
}
