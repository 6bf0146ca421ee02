package com.fenrinia.gpstracking.ui;

import android.os.Looper;

import com.brarinix.fenrinia.api.alerts.AlertManagerProvider;

final class SyncAlertsTask implements Runnable {
	final SpeedAlertScreen screen;
	
	SyncAlertsTask(SpeedAlertScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void run() {
		// Gives this fresh thread a Looper; preparing one thread twice throws.
		Looper.prepare();
		AlertManagerProvider.getInstance(this.screen.context).sync();
		this.screen.dirty = false;
	}
}
