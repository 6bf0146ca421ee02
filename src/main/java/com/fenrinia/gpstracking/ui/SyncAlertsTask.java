package com.fenrinia.gpstracking.ui;

import android.os.Looper;

import com.brarinix.fenrinia.api.repository.AlertRepository;

final class SyncAlertsTask implements Runnable {
	final SpeedAlertScreen screen;
	
	SyncAlertsTask(SpeedAlertScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void run() {
		// A new thread has no Looper; preparing one lets code in the commit that needs a
		// Handler run here. Preparing one thread twice throws.
		Looper.prepare();
		AlertRepository.create(this.screen.context).commit();
		this.screen.alertChanged = false;
	}
}
