package com.fenrinia.gpstracking.notification;

import android.content.Context;

import com.brarinix.fenrinia.api.data.providers.AlertsContract;

/**
 * Runs on message code 37, sent when the alerts have been synced: tells the observers of the
 * alerts content provider (the place alert lists and their loaders) to read them again.
 */
public final class AlertNotifier implements Runnable {
    private final Context context;

    public AlertNotifier(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        context.getContentResolver().notifyChange(new AlertsContract(context).getContentUri(), null);
    }
}
