package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class MessagesContract extends ContentContract {

	public MessagesContract(Context context) {
		super(context, "messages");
	}
}
