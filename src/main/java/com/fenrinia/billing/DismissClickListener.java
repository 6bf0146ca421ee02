/*
 * Positive-button handler for BillingManager's payment failure dialog; tapping it just dismisses
 * the dialog.
 */
package com.fenrinia.billing;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final BillingManager manager;

	DismissClickListener(BillingManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
