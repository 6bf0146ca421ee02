package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class NotificationsContract extends ContentContract {

	public static final String[] columns = { "_id", "_foreignId", "_status", "_cTime", "_timestamp", "_syncTime", "_eventType", "_jsonData" };

	public NotificationsContract(Context context) {
		super(context, "notifications");
	}
}
