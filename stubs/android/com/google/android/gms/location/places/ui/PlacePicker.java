// Stand-in for the Places API's PlacePicker. The picker is a Google Play services screen, which
// this build has not: build() reports the services missing, so no pick result ever arrives and
// getPlace finds none.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLngBounds;

public final class PlacePicker {

    private PlacePicker() {
    }

    public static Place getPlace(Intent intent, Context context) {
        return null;
    }

    public static final class IntentBuilder {
        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            return this;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
    }
}
