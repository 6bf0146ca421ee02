package com.brarinix.fenrinia.api.records;

import android.content.Context;

/**
 * Creates record stores.
 */
public final class RecordStoreFactory {

    /**
     * Creates a record store for the given context.
     *
     * @param context Context used to reach the database.
     * @return A new record store.
     */
    public static RecordStore create(final Context context) {
        // Every call returns a new instance, so nothing is shared between callers.
        return new RecordStoreImpl(context);
    }

}
