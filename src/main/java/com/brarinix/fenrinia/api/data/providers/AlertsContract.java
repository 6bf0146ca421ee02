package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class AlertsContract extends ContentContract {

	public static final String[] columns = { "_id", "_alertId", "_status", "_type", "_jsonData", "_syncTime", "_is_triggered" };

	public AlertsContract(Context context) {
		super(context, "alerts");
	}
}
