package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Calendar;

/**
 * Base of the syncs with the server. A sync runs its requests asynchronously while enabled, and
 * blocking once disable() was called; prepare() enables it again. Urgent syncs run at the next
 * tick of the scheduler.
 */
public class SyncTask {

	protected Context context;
	/** The settings key under which the time of the last sync is kept. */
	protected String lastSyncKey;
	protected boolean enabled = true;
	protected boolean urgent = false;

	public SyncTask(Context context) {
		this.context = context;
	}

	/**
	 * Exchanges the rows with the server. The syncs whose exchange is not written yet (it comes
	 * with the server stand-in, part B) fail with UnsupportedOperationException, which callers log.
	 */
	public void runSync() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".runSync");
	}

	/** Deletes the synced rows older than the given Unix time. */
	public void purgeBefore(int timestamp) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".purgeBefore");
	}

	protected void saveLastSyncTime() {
		SettingsStoreFactory.create(context).setValue(lastSyncKey,
				String.valueOf(ApiUtils.toUnixSeconds(Calendar.getInstance())));
	}

	public void disable() {
		enabled = false;
	}

	public void prepare() {
		enabled = true;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}
}
