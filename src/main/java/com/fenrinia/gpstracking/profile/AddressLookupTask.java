/*
 * Runs the address lookup for one device reading as a Runnable. LocationDetailsPanel.refresh
 * starts it on a new thread. It stores AppUtils.getAddress's result in the panel's address field,
 * then messages the panel's addressHandler, which displays it on the handler's thread.
 */
package com.fenrinia.gpstracking.profile;

import android.content.Context;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.fenrinia.gpstracking.general.AppUtils;

final class AddressLookupTask implements Runnable {

    final LocationDetailsPanel panel;
    final Context context;
    final Reading deviceStatus;

    AddressLookupTask(LocationDetailsPanel panel, Context context,
            Reading deviceStatus) {
        this.panel = panel;
        this.context = context;
        this.deviceStatus = deviceStatus;
    }

    @Override
    public final void run() {
        Looper.prepare();
        this.panel.address = AppUtils.getAddress(this.context,
                this.deviceStatus.getLocation());
        this.panel.addressHandler.sendEmptyMessage(0);
    }
}
