package com.brarinix.fenrinia.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Real-time sharing's position source: while connected it listens to the GPS and network
 * providers every second and keeps the best fix, which getBestRecord hands out as a reading.
 */
public final class PlayServicesLocationListener extends LocationReceiver {

	private Location best;

	public PlayServicesLocationListener(Context context) {
		super(context);
	}

	public void connect() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				Logger.error(getClass().getName(), "connect(" + provider + "): " + e.getMessage());
			}
		}
	}

	public void disconnect() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/** A fix replaces the kept one when it is as accurate, or when the kept one is over 10 s older. */
	@Override
	public synchronized void onLocationChanged(Location location) {
		if (best == null || location.getAccuracy() <= best.getAccuracy() || location.getTime() - best.getTime() > 10000) {
			best = location;
		}
	}

	public synchronized Reading getBestRecord() {
		return buildRecord(best);
	}
}
