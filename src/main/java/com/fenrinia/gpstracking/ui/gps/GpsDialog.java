/*
 * Keeps at most one non-cancelable dialog that tells the user which location providers are off,
 * GPS or network, and offers a button to open the location settings. The dialog and a laterClicked
 * flag are shared static state. While the flag is true or the dialog is showing,
 * showDialogIfNeeded does nothing, and resetLaterClicked clears the flag. dismissIfLocationEnabled
 * closes the dialog once either provider is on.
 */
package com.fenrinia.gpstracking.ui.gps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class GpsDialog {

    private static boolean laterClicked = false;
    private static Dialog dialog;

    public static void resetLaterClicked() {
        laterClicked = false;
    }

    /**
     * Either provider counts as enough.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean gps_enabled = AppUtils.isGpsEnabled(context);
        boolean network_enabled = AppUtils.isNetworkProviderEnabled(context);
        return gps_enabled || network_enabled;
    }

    public static void showDialogIfNeeded(final Context context, final Activity activity) {
        final boolean gps_enabled = AppUtils.isGpsEnabled(context);
        final boolean network_enabled = AppUtils.isNetworkProviderEnabled(context);

        if (dialog != null && dialog.isShowing()) {
            Logger.warning(GpsDialog.class.getName(), "showDialogIfNeeded() ERROR: dialog.isShowing(), returning");
            return;
        }

        if (laterClicked) {
            Logger.debug(GpsDialog.class.getName(), "showDialogIfNeeded(): btnLaterIsAlreadyClicked == true, returning");
            return;
        }

        // Shown when either provider is off, while dismissIfLocationEnabled needs only one on. So
        // with GPS on and network off, the dialog appears with only the network marked, and the
        // next dismiss check closes it.
        if (!gps_enabled || !network_enabled) {
            View gpsLayout = View.inflate(context, R.layout.dialog_gps, null);
            if (!gps_enabled) {
                ImageView iv = (ImageView) gpsLayout.findViewById(R.id.iv_gps_status);
                if (iv != null) {
                    iv.setImageResource(R.drawable.bullet_no);
                }
            }
            if (!network_enabled) {
                ImageView iv = (ImageView) gpsLayout.findViewById(R.id.iv_network_status);
                if (iv != null) {
                    iv.setImageResource(R.drawable.bullet_no);
                }
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setView(gpsLayout);
            adb.setTitle(R.string.gps_turned_on_title);
            adb.setCancelable(false);
            // The button starts the settings screen from the given activity, and AlertDialog
            // closes the dialog after the click. Neither back nor an outside touch can close it
            // otherwise.
            adb.setPositiveButton(R.string.zm_configure, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    AnalyticsTracker.logEvent("clk", "gpsDialog_enableGpsSettings");
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(intent);
                }
            });
            // Stored so later calls can tell whether it is still showing.
            dialog = adb.create();
            dialog.setCanceledOnTouchOutside(false);
            AnalyticsTracker.logEvent("open", "gpsDialog_actSelf");
            dialog.show();
        }
    }

    public static void dismissIfLocationEnabled(Context context) {
        if (dialog == null) {
            return;
        }
        if (!dialog.isShowing()) {
            return;
        }
        if (!isLocationEnabled(context)) {
            return;
        }
        dialog.dismiss();
    }
}
