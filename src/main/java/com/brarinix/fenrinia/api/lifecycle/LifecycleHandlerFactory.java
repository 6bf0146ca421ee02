package com.brarinix.fenrinia.api.lifecycle;

import android.content.Context;

/**
 * Builds the purchase reporter the billing managers use.
 */
public final class LifecycleHandlerFactory {

    private LifecycleHandlerFactory() {
    }

    public static LifecycleHandler create(Context context) {
        return new LifecycleHandler(context);
    }
}
