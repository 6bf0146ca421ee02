/*
 * Looks up the Google Play advertising ID on whatever thread runs it, copies it into the given
 * PeriodicSyncTask's advertisingId field and saves it under the "advertisingId" setting. Any
 * exception, including a failed lookup, is printed and nothing is saved.
 */
package com.fenrinia.gpstracking.general;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

final class AdvertisingIdFetcher implements Runnable {

    final PeriodicSyncTask syncTask;

    AdvertisingIdFetcher(PeriodicSyncTask syncTask) {
        super();
        this.syncTask = syncTask;
    }

    @Override
    public final void run() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ZmApplication.appContext);
            syncTask.advertisingId = adInfo.getId();

            SettingsStoreFactory.create(ZmApplication.appContext).setValue("advertisingId", syncTask.advertisingId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
