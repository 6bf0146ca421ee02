// Stand-in for the Google Maps SDK's Projection: the visible region around the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** A square of 360 / 2^zoom degrees around the camera target, as a 256-pixel tile shows. */
    public VisibleRegion getVisibleRegion() {
        double half = 180.0 / Math.pow(2, camera.zoom);
        LatLng center = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(center.latitude - half, center.longitude - half),
                new LatLng(center.latitude + half, center.longitude + half)));
    }
}
