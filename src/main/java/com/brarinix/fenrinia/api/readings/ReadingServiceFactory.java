package com.brarinix.fenrinia.api.readings;

import android.content.Context;

/**
 * Hands out the ReadingService.
 */
public final class ReadingServiceFactory {

	private ReadingServiceFactory() {
	}

	public static ReadingService create(Context context) {
		return new ReadingService(context);
	}

	public static ReadingService get(Context context) {
		return create(context);
	}
}
