package com.brarinix.fenrinia.api.sync;

import android.content.Context;

/**
 * Sends the unsynced notes and fetches the shared ones.
 * The exchange with the server is written with the server stand-in (part B); until then each
 * request fails with UnsupportedOperationException, which the callers log.
 */
public final class NotesSync extends SyncTask {

	public NotesSync(Context context) {
		super(context);
	}
}
