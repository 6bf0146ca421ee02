/*
 * Runs after the restart notice's delay: it closes the progress dialog, then asks the application,
 * reached through the manager's current context and cast to ZmApplication, to restart.
 */
package com.fenrinia.billing;

import android.app.ProgressDialog;

import com.fenrinia.gpstracking.general.ZmApplication;

final class DelayedDismissRunnable implements Runnable {
	final ProgressDialog dialog;
	final RestartRunnable restartRunnable;

	DelayedDismissRunnable(RestartRunnable restartRunnable,
			ProgressDialog dialog) {
		this.restartRunnable = restartRunnable;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.dismiss();
		((ZmApplication) restartRunnable.manager.context
				.getApplicationContext()).restartApp();
	}
}
