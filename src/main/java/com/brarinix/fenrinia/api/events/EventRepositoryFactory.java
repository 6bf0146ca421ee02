/*
 * Builds a new package-private EventRepositoryImpl for the given context on every call.
 */
package com.brarinix.fenrinia.api.events;

import android.content.Context;

public final class EventRepositoryFactory {

	public static EventRepository create(Context ctxt) {
		return new EventRepositoryImpl(ctxt);
	}
}
