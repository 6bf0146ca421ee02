package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class DeviceCommunicationsContract extends ContentContract {

	public DeviceCommunicationsContract(Context context) {
		super(context, "deviceCommunications");
	}
}
