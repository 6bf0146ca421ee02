/*
 * Dialog button listener that only dismisses its dialog; DeviceSlotAdapter uses it for the OK
 * button of its waiting-approval notice.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	
	final DeviceSlotAdapter adapter;
	
	DismissDialogListener(DeviceSlotAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
