package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class NotificationsContract extends ContentContract {

	public NotificationsContract(Context context) {
		super(context, "notifications");
	}
}
