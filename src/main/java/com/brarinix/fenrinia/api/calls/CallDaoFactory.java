package com.brarinix.fenrinia.api.calls;

import android.content.Context;

public final class CallDaoFactory {
	private CallDaoFactory() {
	}

	public static CallDao create(Context context) {
		return new CallDao(context);
	}

	public static CallDao createCallDao(Context context) {
		return create(context);
	}
}
