package com.brarinix.fenrinia.api.services;

import android.content.Context;

import com.brarinix.fenrinia.api.sync.RealTimeSync;

/**
 * Builds the real-time client that the screens, the receiver and RealTimeRunnable use.
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static RealTimeSync create(Context context) {
        return new RealTimeSync(context);
    }

    public static RealTimeSync get(Context context) {
        return create(context);
    }
}
