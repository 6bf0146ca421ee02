package com.brarinix.fenrinia.api.sms;

import android.content.Context;

public final class SmsDaoFactory {

	private SmsDaoFactory() {
	}

	public static SmsDao create(Context context) {
		return new SmsDao(context);
	}
}
