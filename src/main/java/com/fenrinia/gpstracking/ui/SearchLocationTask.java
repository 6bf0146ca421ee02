package com.fenrinia.gpstracking.ui;

import android.os.AsyncTask;

import java.util.List;

/**
 * The address search of AddProximityAlert: shows the progress dialog, geocodes the text off the
 * main thread and then lists the results, or says that the address was not found.
 */
final class SearchLocationTask extends AsyncTask<Void, Void, List> {
	private final AddProximityAlert screen;
	private final String address;

	SearchLocationTask(AddProximityAlert screen, String address) {
		this.screen = screen;
		this.address = address;
	}

	@Override
	protected void onPreExecute() {
		screen.showSearchProgress();
	}

	@Override
	protected List doInBackground(Void... params) {
		return AddProximityAlert.geocodeAddress(address);
	}

	@Override
	protected void onPostExecute(List locations) {
		screen.dismissProgressRunnable.run();
		if (locations == null || locations.isEmpty()) {
			screen.showAddressMarker(null, null, null);
		} else {
			screen.showSearchResults(locations);
		}
	}
}
