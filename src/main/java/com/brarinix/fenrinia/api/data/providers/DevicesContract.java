package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class DevicesContract extends ContentContract {

	public DevicesContract(Context context) {
		super(context, "devices");
	}
}
