package com.brarinix.fenrinia.api.repository;

import android.content.Context;

/**
 * The alert configs' RecordRepository, and the factory that hands it out.
 */
public abstract class AlertRepository implements RecordRepository {

    AlertRepository() {
    }

    public static AlertRepository create(Context context) {
        return new RecordRepositoryImpl(context);
    }

    public static AlertRepository getInstance(Context context) {
        return create(context);
    }
}
