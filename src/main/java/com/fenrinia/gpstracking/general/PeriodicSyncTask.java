/*
 * Reschedules itself on a SyncLooperThread's handler every interval seconds while the app's
 * activity is visible. On each tick it starts an advertising ID lookup and, two seconds later, an
 * AppSyncTask, unless a sync still seems to be running. lastSyncTime, shared with AppSyncTask, is
 * non-zero only while a sync runs.
 */
package com.fenrinia.gpstracking.general;

import android.os.Handler;

import com.brarinix.fenrinia.api.util.Logger;

import java.util.Calendar;

public final class PeriodicSyncTask implements Runnable {

    static long lastSyncTime = 0;
    private SyncLooperThread looper;
    private long interval;
    String advertisingId = "";
    private String pendingId = "";

    protected final void setInterval(long timeInSeconds) {
        interval = timeInSeconds;
    }

    protected final void setLooper(SyncLooperThread looper) {
        this.looper = looper;
    }

    @Override
    public final void run() {

        // Returning here posts no next tick, so the cycle stops until a new task is posted.
        if (!ZmApplication.activityVisible) {
            return;
        }

        long milliseconds = interval * 1000;
        // Time to process sync
        PeriodicSyncTask po = new PeriodicSyncTask();

        po.interval = interval;
        po.looper = looper;

        looper.handler.postDelayed(po, milliseconds);

        Calendar rightNow = Calendar.getInstance();

        // check if sync has been done before next cycle
        boolean isOut = (rightNow.getTimeInMillis() - lastSyncTime) < (milliseconds * 3);

        if (!isOut) {
            // launch a thread to check for advertising ID
            Thread adChecker = new Thread(new AdvertisingIdFetcher(this));
            adChecker.start();

            // launch delayed task that syncs the app
            Handler ahandler = new Handler();
            ahandler.postDelayed(new AppSyncTask(this), 2000);
        }else{
            Logger.warn(this.getClass().getName(), "APP - Locked waiting for new cycle... " + milliseconds);
        }

    }

}
