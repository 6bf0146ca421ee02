package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class ReadingsContract extends ContentContract {

	public ReadingsContract(Context context) {
		super(context, "readings");
	}
}
