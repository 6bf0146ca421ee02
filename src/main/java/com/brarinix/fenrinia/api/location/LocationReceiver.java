package com.brarinix.fenrinia.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.dataAcquirer.DeviceStateCollector;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

/**
 * Turns each location it is given into a reading of this device, with the device's state, and
 * stores it unsent ("n") for the readings sync.
 */
public class LocationReceiver implements LocationListener {

	protected final Context context;

	public LocationReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onLocationChanged(Location location) {
		Reading reading = buildRecord(location);
		StoreFactory.getReadingStore(context).saveReading(reading);
		SettingsStoreFactory.create(context).setValue("latestReadingAddedTimestamp", String.valueOf(reading.getTimestamp()));
	}

	/** This device's reading of the location, with the device's state; null without a location. */
	public Reading buildRecord(Location location) {
		if (location == null) return null;
		Reading reading = new Reading();
		reading.setDeviceId(SettingsStoreFactory.create(context).getValue("deviceId"));
		reading.setTimestamp(ApiUtils.millisToSeconds(location.getTime()));
		reading.setStatus("n");
		reading.setLocation(location);
		reading.setSysInfo(new DeviceStateCollector(context));
		reading.setVisibility(1);
		Bundle extras = location.getExtras();
		if (extras != null && extras.getBoolean("isFromCheckin")) {
			reading.markFromCheckin();
		}
		return reading;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
