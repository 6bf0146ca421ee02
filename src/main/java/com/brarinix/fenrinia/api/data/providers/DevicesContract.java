package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class DevicesContract extends ContentContract {

	public static final String[] columns = { "_id", "_deviceId", "_status", "_syncTime", "_jsonData" };

	public DevicesContract(Context context) {
		super(context, "devices");
	}
}
