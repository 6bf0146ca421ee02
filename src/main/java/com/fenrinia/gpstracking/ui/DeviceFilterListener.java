/*
 * Handles the device filter spinner. It stores the chosen device in the fragment's selectedDevice,
 * or null for the entry whose id is "-1", and restarts loader 2 so the timeline query is rebuilt
 * with or without a sender condition. It then tints the row. Both fields hold the same fragment.
 */
package com.fenrinia.gpstracking.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;

final class DeviceFilterListener implements AdapterView.OnItemSelectedListener {
    final MapTimelineFragment fragment;

    final MapTimelineFragment owner;

    DeviceFilterListener(MapTimelineFragment fragment, MapTimelineFragment owner) {
        this.fragment = fragment;
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long arg3) {
        try {
            Device device = (Device) adapterView.getItemAtPosition(position);
            // An id of "-1" clears the device filter, so onCreateLoader adds no senderDeviceId
            // condition.
            if (device.getDeviceId().equals("-1")) {
                this.owner.selectedDevice = null;
            } else {
                this.owner.selectedDevice = device;
            }

            LoaderManager.getInstance(this.fragment).restartLoader(2, null, this.fragment.loaderCallbacks);

            // Tinting comes after the restart, so the query is already rebuilt even if a missing
            // view makes this step throw.
            if (this.owner.selectedDevice != null || device != null && device.getDeviceId().equals("-1")) {
                ((TextView) view.findViewById(R.id.tvName)).setTextColor(
                        ContextCompat.getColor(this.fragment.context, R.color.base_color_primary)
                );
            }

            // Position 0 is painted 0xFF000000, opaque black, over any tint.
            if (position == 0) {
                ((TextView) view.findViewById(R.id.tvName)).setTextColor(-16777216);
            }
            // This flag is only updated when nothing above threw; scrollListener reads it.
            this.fragment.deviceFilterActive = position != 0;
        } catch (IndexOutOfBoundsException e) {
            // ignored
        } catch (NullPointerException e) {
            // A null adapter view, row view or device ends up here and leaves deviceFilterActive
            // unchanged.
            Logger.error(MapTimelineFragment.class.getName(), "spinnerFilterDevices - onItemSelected nullPointerException: " + e.getMessage());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
