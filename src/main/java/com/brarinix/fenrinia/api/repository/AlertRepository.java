package com.brarinix.fenrinia.api.repository;

import android.content.Context;

/**
 * Hands out the alert configs' RecordRepository.
 */
public final class AlertRepository {

	private AlertRepository() {
	}

	public static RecordRepository create(Context context) {
		return new RecordRepositoryImpl(context);
	}

	public static RecordRepository getInstance(Context context) {
		return create(context);
	}
}
