/*
 * Builds a new package-private RecordStoreImpl for the given context on every call.
 */
package com.brarinix.fenrinia.api.notes;

import android.content.Context;

public final class RecordStoreFactory {
	
	public static RecordStore create(Context ctxt) {
		return new RecordStoreImpl(ctxt);
	}
}
