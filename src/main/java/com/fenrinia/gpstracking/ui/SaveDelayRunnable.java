/*
 * Runs on the UI thread after a profile save and schedules SaveSuccessRunnable 1.5 seconds later.
 */
package com.fenrinia.gpstracking.ui;

import android.os.Handler;

final class SaveDelayRunnable implements Runnable {
    final ProfileScreen profileScreen;

    SaveDelayRunnable(ProfileScreen profileScreen) {
        this.profileScreen = profileScreen;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a looper thread;
     * SyncDevicesRunnable posts it to the UI thread.
     */
    public final void run() {
        (new Handler()).postDelayed(new SaveSuccessRunnable(this), 1500L);
    }
}
