/*
 * Hosts a Google Map in a support map fragment and applies the saved main-map mode once the map
 * arrives. onCreateView builds the fragment's view and, only while no map has been received yet,
 * registers this fragment for the asynchronous map callback. onMapReady then stores the map, keeps
 * its UI settings and picks satellite or normal map type from the settings store. onResume runs
 * the Play services check on every resume.
 */
package com.fenrinia.gpstracking.ui.maputils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.general.AppUtils;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {
    /**
     * The settings store and UI settings are both set in onMapReady, so they stay null until the
     * map callback has run.
     */
    private SettingsStore settings;
    private GoogleMap map;
    private UiSettings uiSettings;

    @Override
    public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView (inflater, container, savedInstanceState);
        // A non-null map means onMapReady has already delivered it, so the view is returned
        // without asking for the map again.
        if (map != null) return v;
        //implement additional map settings here
        getMapAsync (this);
        return v;
    }

    @Override
    public final void onResume(){
        super.onResume();
        Context context = getActivity().getApplicationContext();
        if (!AppUtils.checkGooglePlayServices (context, getActivity(), false, null)) {
        }
    }

    /** The map once it is ready, else null. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public final void onMapReady (GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            uiSettings = map.getUiSettings();
            map.setMapType (GoogleMap.MAP_TYPE_NORMAL);

            if (map != null) {
                settings = SettingsStoreFactory.create (getActivity().getApplicationContext());
                String mapMode = settings.getValue ("uiMainMapMode");
                // Only a stored value equal to "satellite", ignoring case, selects satellite
                // imagery; a missing key (null) or any other value falls back to the normal map
                // type.
                if ((mapMode != null) && (mapMode.equalsIgnoreCase ("satellite"))) {
                    map.setMapType (GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    map.setMapType (GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        }
    }
}
