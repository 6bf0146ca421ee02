package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.r.ApiRequest;
import com.brarinix.fenrinia.api.r.ApiRequestFactory;
import com.brarinix.fenrinia.api.r.ResponseHandler;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Base of the server syncs. While enabled a sync sends its requests on their own threads;
 * disable() makes them block, so a caller that disables and then runs a sync sees its outcome
 * when runSync returns. prepare() enables it again. The steps that post queued rows run in turn
 * with the other runs of their kind (runInTurn).
 */
public abstract class SyncTask {

    protected Context context;

    /** Setting that holds the time of the last successful download, in Unix seconds. */
    protected String lastSyncKey;

    protected boolean enabled = true;

    protected boolean urgent;

    protected SettingsStore settings;

    protected SyncTask(Context context) {
        this.context = context;
        this.settings = SettingsStoreFactory.create(context);
        StringKeys.load(settings);
    }

    public abstract void runSync();

    /** Deletes the stored rows older than the timestamp (Unix seconds). */
    public void purgeBefore(int timestamp) {
    }

    public void disable() {
        enabled = false;
    }

    public void prepare() {
        enabled = true;
    }

    /** An urgent sync runs at once; clearing the flag leaves the next run to the scheduler. */
    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
        if (urgent) {
            runSync();
        }
    }

    /**
     * Runs sync() after the runs of this kind of sync that came before: on a thread of its own
     * while the sync is enabled, else on the caller's. Its requests wait for the reply, so a run
     * reads the rows queued for the server once the run before has posted them and stored the
     * answer: a queued row goes up once, whatever else syncs at the same time.
     */
    protected final void runInTurn() {
        Runnable turn = new Runnable() {
            public void run() {
                synchronized (SyncTask.this.getClass()) {
                    sync();
                }
            }
        };
        if (enabled) {
            new Thread(turn, getClass().getSimpleName()).start();
        } else {
            turn.run();
        }
    }

    /** The steps that runInTurn runs: the syncs of queued rows override it. */
    protected void sync() {
    }

    protected final void saveLastSyncTime() {
        if (lastSyncKey != null) {
            settings.setValue(lastSyncKey, String.valueOf(System.currentTimeMillis() / 1000));
        }
    }

    /** Posts cmd and the given parameters (key, value, key, value...) to the endpoint. */
    protected final void post(String endpoint, ResponseHandler handler, String cmd, String... params) {
        try {
            ApiRequest request = ApiRequestFactory.create(context, StringKeys.getEndpoint(endpoint));
            request.setHandler(handler);
            request.addParam("cmd", cmd);
            for (int i = 0; i + 1 < params.length; i += 2) {
                request.addParam(params[i], params[i + 1]);
            }
            // Within its turn (runInTurn) a sync waits for each reply.
            if (enabled && !Thread.holdsLock(getClass())) {
                request.sendAsyncWithTimeout(15000);
            } else {
                request.sendWithTimeout(15000);
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), endpoint + " " + cmd + ": " + e.getMessage());
        }
    }
}
