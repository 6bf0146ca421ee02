package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import com.brarinix.fenrinia.api.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A container that owns the entities of one type: it marks only those, and stores only the
 * downloaded items of that type.
 */
abstract class TypedContainer implements SyncContainer {

    protected final Context context;
    private final String type;

    TypedContainer(Context context, String type) {
        this.context = context;
        this.type = type;
    }

    protected final SyncEntity newEntity(long id, int cTime, JSONObject data) {
        SyncEntity entity = new SyncEntity(context);
        entity.setId(id);
        entity.setCTime(cTime);
        entity.setType(type);
        entity.setJsonData(data.toString());
        return entity;
    }

    /** Records that the entity went to the server (sent) or must go again (not sent). */
    protected abstract void mark(SyncEntity entity, boolean sent);

    protected abstract void store(SyncEntity entity) throws Exception;

    @Override
    public final void markAsNew(List<SyncEntity> entities) {
        markAll(entities, false);
    }

    @Override
    public final void markAsActive(List<SyncEntity> entities) {
        markAll(entities, true);
    }

    private void markAll(List<SyncEntity> entities, boolean sent) {
        if (entities == null) {
            return;
        }
        for (SyncEntity entity : entities) {
            if (type.equals(entity.getType())) {
                mark(entity, sent);
            }
        }
    }

    @Override
    public final void processJsonArray(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !type.equals(item.optString("type"))) {
                continue;
            }
            try {
                store(SyncEntity.fromJson(context, item));
            } catch (Exception e) {
                Logger.error(getClass().getName(), "Could not store " + item + ": " + e.getMessage());
            }
        }
    }
}
