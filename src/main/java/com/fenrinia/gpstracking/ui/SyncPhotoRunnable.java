/*
 * Worker-thread body of a photo change: it saves the profile screen's selected device together
 * with the chosen bitmap through the device store.
 */
package com.fenrinia.gpstracking.ui;

import android.graphics.Bitmap;
import android.os.Looper;

final class SyncPhotoRunnable implements Runnable {
    final ProfileScreen profile;
    private final Bitmap bitmap;

    SyncPhotoRunnable(ProfileScreen profile, Bitmap bitmap) {
        this.profile = profile;
        this.bitmap = bitmap;
    }

    public final void run() {
        Looper.prepare();
        profile.deviceManager.saveWithImage(profile.selectedDevice, bitmap);
    }
}
