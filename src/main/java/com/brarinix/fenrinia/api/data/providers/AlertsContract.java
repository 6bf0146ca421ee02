package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class AlertsContract extends ContentContract {

	public AlertsContract(Context context) {
		super(context, "alerts");
	}
}
