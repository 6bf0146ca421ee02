// Stand-in for Play services' SettingsApi: answers from the device's own location providers.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    static final int SUCCESS = 0;
    static final int RESOLUTION_REQUIRED = 6;
    static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    SettingsApi() {
    }

    /**
     * Success when a provider that the requests need is on (GPS for high accuracy, else GPS or
     * network); a resolution that opens the location settings when one exists but is off; and
     * unavailable when the device has no such provider.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean needGps = false;
        for (LocationRequest locationRequest : request.requests) {
            needGps |= locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        boolean hasGps = manager != null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = manager != null && manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        Status status;
        if (needGps ? !hasGps : !hasGps && !hasNetwork) {
            status = new Status(SETTINGS_CHANGE_UNAVAILABLE);
        } else if (hasGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !needGps && hasNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            status = new Status(SUCCESS);
        } else {
            status = new Status(RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
    }
}
