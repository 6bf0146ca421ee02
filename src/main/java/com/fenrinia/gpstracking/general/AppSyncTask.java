/*
 * Runs one full app sync: it stamps PeriodicSyncTask.lastSyncTime with the start time, triggers
 * the active-app synchronizer, clears the schema flag and runs SyncManager.sync with the current
 * serviceStarted flag.
 */
package com.fenrinia.gpstracking.general;

import com.brarinix.fenrinia.api.sync.ActiveAppSynchronizer;
import com.brarinix.fenrinia.api.sync.SyncManager;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.Calendar;

final class AppSyncTask implements Runnable {

    final PeriodicSyncTask syncTask;

    AppSyncTask(PeriodicSyncTask syncTask) {
        super();
        this.syncTask = syncTask;
    }

    @Override
    public final void run() {
        PeriodicSyncTask.lastSyncTime = Calendar.getInstance().getTimeInMillis();
        SyncManager syncManager = new SyncManager(ZmApplication.appContext);
        ActiveAppSynchronizer activeAppSynchronizer = new ActiveAppSynchronizer(ZmApplication.appContext);

        activeAppSynchronizer.triggerSync();

        Logger.debug(this.getClass().getName(), "APP - Syncing app!");

        // make sure that schema flag is cleared.
        SyncManager.clearSchemaFlag();

        syncManager.sync(ZmApplication.serviceStarted);

        Logger.debug(this.getClass().getName(), "APP - Done!");

        // Setting lastSyncTime back to 0 marks the sync as finished, which lets PeriodicSyncTask
        // launch the next one; serviceStarted is cleared so later syncs pass false until something
        // sets it again.
        PeriodicSyncTask.lastSyncTime = 0;
        ZmApplication.serviceStarted = false;

    }

}
