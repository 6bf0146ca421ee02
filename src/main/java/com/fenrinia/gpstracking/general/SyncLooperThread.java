package com.fenrinia.gpstracking.general;

import android.os.Handler;
import android.os.Looper;

/**
 * A class used to enqueue periodic sync tasks in a different thread.
 */
public final class SyncLooperThread extends Thread {

    /**
     * Stays null until run has prepared the Looper, so tasks can be posted only after that.
     */
    volatile Handler handler;

    @Override
    public final void run() {
        this.setName("SyncLooper");
        Looper.prepare();

        handler = new Handler();

        Looper.loop();
    }
}
