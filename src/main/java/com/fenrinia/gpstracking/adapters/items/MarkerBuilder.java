/*
 * Assembles Google Maps MarkerOptions for one device. The constructor and setLocation settle the
 * position, and build chooses the icon. The position comes from the latest source: (0,0) when a
 * device is given, then the reading's location, then any location set afterwards.
 */
package com.fenrinia.gpstracking.adapters.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.fenrinia.gpstracking.general.AppUtils;

import java.text.SimpleDateFormat;

public final class MarkerBuilder {

	private Context context;
	private Device device;
	private Reading reading;
	private MarkerOptions options;
	private Location location;
	private Bitmap icon;
	private boolean detailed = false;

	/**
	 * The title and the centred anchor are set only when a device is given.
	 */
	public MarkerBuilder(Context context, Device device, Reading reading) {

		this.context = context;

		options = new MarkerOptions();

		if (device != null) {
			this.device = device;
			options.position(new LatLng(0, 0));
			options.title(device.getDisplayName());
			options.anchor(0.5f, 0.5f);
		}
		if (reading != null) {
			this.reading = reading;
			if (this.reading != null && reading.getLocation() != null)
				options.position(new LatLng(reading.getLocation().getLatitude(), reading.getLocation().getLongitude()));
		}
	}

	public final void setDetailed(boolean detailed) {

		this.detailed = detailed;
	}

	public final void setLocation(Location location) {

		this.location = location;
		if (this.location != null) {
			options.position(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	public final Device getDevice() {

		return device;
	}

	/**
	 * Runs build again on every call, updating and returning the same options object.
	 */
	public final MarkerOptions getMarkerOptions() {
		return build();
	}

	/**
	 * Requires a non-null device. The HH:mm time comes from the reading's timestamp, or from the
	 * location's time when a location was set, formatted in the default time zone; with neither it
	 * is empty. A detailed time marker is drawn only when detailed is on and the reading has a
	 * location. Otherwise a labeled marker carries the time.
	 */
	public final MarkerOptions build() {

		icon = device.getAvatar(context);

		String lastTime = reading != null ? new SimpleDateFormat("HH:mm").format(AppUtils.epochSecondsToDate(reading.getTimestamp())) : "";

		if (location != null) {
			lastTime = new SimpleDateFormat("HH:mm").format(AppUtils.epochSecondsToDate(AppUtils.millisToSeconds(location.getTime())));
		}

		if ((reading == null || reading.getLocation() == null) || !detailed)
		{
			icon = AppUtils.getLabeledMarker(context, device, lastTime);
		} else {
			final DeviceStatus ds = new DeviceStatus(reading, device);
			icon = AppUtils.createTimeMarker(context, ds);
		}
		options.icon(BitmapDescriptorFactory.fromBitmap(icon));


		return options;

	}


}
