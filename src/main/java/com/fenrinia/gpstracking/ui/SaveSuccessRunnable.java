/*
 * Finishes a profile save: it calls the host activity's primary action through InviteCallback,
 * then shows a long toast saying the device info was saved.
 */
package com.fenrinia.gpstracking.ui;

import android.widget.Toast;

import com.fenrinia.gpstracking.R;

final class SaveSuccessRunnable implements Runnable {
    private final SaveDelayRunnable saveDelay;

    SaveSuccessRunnable(SaveDelayRunnable saveDelay) {
        this.saveDelay = saveDelay;
    }

    public final void run() {
        ((InviteCallback)this.saveDelay.profileScreen.activity).onPrimaryAction();
        Toast.makeText(saveDelay.profileScreen.context, saveDelay.profileScreen.context
                .getString(R.string.device_info_saved), Toast.LENGTH_LONG).show();
    }
}
