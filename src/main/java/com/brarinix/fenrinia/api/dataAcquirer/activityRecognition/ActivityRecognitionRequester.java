/*
 * Asks Google Play services to send activity-recognition results to a service intent at a
 * configured interval. requestUpdates checks that Play services are available, then connects a
 * GoogleApiClient that is built on first use. This object receives the connection callbacks. If
 * activity-recognition permission is granted, onConnected wraps the intent in a service
 * PendingIntent, requests the updates and disconnects. A failed connection with no resolution
 * shows the Play services error dialog.
 */
package com.brarinix.fenrinia.api.dataAcquirer.activityRecognition;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Class that register the ZmActivityRecognitionIntent via activity recognition API
 * 
 * @see ZmActivityRecognitionIntent
 */
public final class ActivityRecognitionRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context context;

    private Intent intent;

    private PendingIntent pendingIntent;

    private GoogleApiClient apiClient;

    /**
     * Defaults to 120000 ms (two minutes); the constructor replaces it when the setting holds a
     * number.
     */
    private long updateIntervalMs = 120000;

    public ActivityRecognitionRequester(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.pendingIntent = null;
        this.apiClient = null;

        SettingsStore settings = SettingsStoreFactory.create(this.context);
        String interval = settings.getValue("locationAcquireInterval");
        if (interval != null && !interval.equalsIgnoreCase("") && ApiUtils.isNumeric(interval)) {
            // The setting is in seconds: "60" becomes 60000 ms.
            updateIntervalMs = Long.parseLong(interval) * 1000;
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
	}

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        if (!result.hasResolution()) {
            // Requires the context given to the constructor to be an Activity, or this cast
            // throws. Failures that have a resolution are not acted on.
            Dialog gapi = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), (Activity) context, 9000);
            if (gapi != null) {
                gapi.show();
            }
        }
    }

    private GoogleApiClient buildApiClient() {
        // Built once and reused, so the connect in requestUpdates and the disconnect in
        // onConnected act on the same client.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context).addApi(ActivityRecognition.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();
        }
        return apiClient;
    }

    public final void requestUpdates() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isAvailable = (resultCode == ConnectionResult.SUCCESS);
        if (!isAvailable) {
            Logger.error(getClass().getName(), "ERROR: Google Play Services NOT Available");
            return;
        }
        Logger.debug(getClass().getName(), "ENTROU: requestUpdates()");
        GoogleApiClient gapic = buildApiClient();
        gapic.connect();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        if (PermissionHelper.hasPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)) {
            com.google.android.gms.location.ActivityRecognitionApi api = ActivityRecognition.ActivityRecognitionApi;
            GoogleApiClient client = this.apiClient;
            long interval = this.updateIntervalMs;
            // The PendingIntent is created once, with request code 0 and FLAG_UPDATE_CURRENT, and
            // reused on later connections.
            PendingIntent pi = pendingIntent != null ? pendingIntent : PendingIntent.getService(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent = pi;
            api.requestActivityUpdates(client, interval, pi);
            // The client is disconnected right after the request; results are delivered to the
            // PendingIntent's service.
            buildApiClient().disconnect();
        }
    }
}
