/*
 * Sets the blockAfterRestart flag, shows a non-cancelable restart notice using the manager's
 * context, and schedules DelayedDismissRunnable four seconds later on a Handler bound to the
 * current thread's looper.
 */
package com.fenrinia.billing;

import android.app.ProgressDialog;
import android.os.Handler;

import com.brarinix.fenrinia.api.account.AccountAccessRules;
import com.fenrinia.gpstracking.R;

final class RestartRunnable implements Runnable {
	final BillingManager manager;

	RestartRunnable(BillingManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		AccountAccessRules.blockAfterRestart = true;
		final ProgressDialog dialog = new ProgressDialog(manager.context);
		dialog.setMessage(manager.context
				.getString(R.string.app_restart_alert));
		dialog.setCancelable(false);
		new Handler().postDelayed(new DelayedDismissRunnable(this, dialog),
				4000L);
		dialog.show();
	}
}
