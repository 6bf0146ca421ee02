package com.brarinix.fenrinia.api.sync2;

import java.util.List;

import org.json.JSONArray;

/**
 * One kind of item that DeviceCommSync carries between the family's devices. Each container is
 * handed the whole combined list or array and acts only on the entities of its own type.
 */
public interface SyncContainer {

    List<SyncEntity> getEntitiesToSend();

    /** The upload failed: the items stay queued for the next run. */
    void markAsNew(List<SyncEntity> entities);

    /** The server took the items: they are not sent again. */
    void markAsActive(List<SyncEntity> entities);

    /** Stores the downloaded items of this container's type. */
    void processJsonArray(JSONArray items);
}
