package com.brarinix.fenrinia.api.sync;

import android.content.Context;

/**
 * Sends the new notifications and fetches the ones addressed to this device.
 * The exchange with the server is written with the server stand-in (part B); until then each
 * request fails with UnsupportedOperationException, which the callers log.
 */
public final class NotificationSync extends SyncTask {

	NotificationSync(Context context) {
		super(context);
	}
}
