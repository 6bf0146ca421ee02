/*
 * Returns a new NotesSync built with the given context on every call.
 */
package com.brarinix.fenrinia.api.notes;

import android.content.Context;

import com.brarinix.fenrinia.api.sync.NotesSync;

public final class ServiceFactory {

	public static NotesSync create(final Context ctxt) {
		return new NotesSync(ctxt);
	}

}
