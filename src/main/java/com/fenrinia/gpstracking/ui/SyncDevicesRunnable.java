/*
 * Worker-thread body of the profile save: it saves and then updates the profile screen's selected
 * device through its store, then posts the callback to the UI thread.
 */
package com.fenrinia.gpstracking.ui;

import android.os.Looper;

final class SyncDevicesRunnable implements Runnable {
    final ProfileScreen profileScreen;
    private final Runnable callback;

    SyncDevicesRunnable(ProfileScreen profileScreen, Runnable callback) {
        this.profileScreen = profileScreen;
        this.callback = callback;
    }

    public final void run() {
        // Looper.prepare gives this worker thread its own looper; it throws if the thread already
        // has one, so each save runs on a new Thread.
        Looper.prepare();
        profileScreen.deviceManager.save(profileScreen.selectedDevice);
        profileScreen.deviceManager.update(profileScreen.selectedDevice);
        profileScreen.activity.runOnUiThread(callback);
    }
}
