package com.brarinix.fenrinia.api.sync;

import android.content.Context;

/**
 * Sends the pending alert configs and fetches the family's alerts.
 * The exchange with the server is written with the server stand-in (part B); until then each
 * request fails with UnsupportedOperationException, which the callers log.
 */
public final class AlertsSync extends SyncTask {

	AlertsSync(Context context) {
		super(context);
	}
}
