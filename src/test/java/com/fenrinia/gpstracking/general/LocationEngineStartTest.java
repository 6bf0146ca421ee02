package com.fenrinia.gpstracking.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.ui.Main;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** A fresh install's location engine gets its settings with the device's sign-up, then runs. */
@RunWith(RobolectricTestRunner.class)
public class LocationEngineStartTest {

    @Test
    public void afterSignUpTheEngineStartsAndStoresAReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServerStandIn server = new ServerStandIn(new File("target/engine-server.log"));
        try {
            SettingsStoreFactory.create(context).setValue(StringKeys.BASE_URL_SETTING, server.base);
            SyncFactory.getAccountSync(context).runSync();
            ServerStandIn.await(() -> SettingsStoreFactory.create(context).getValue("locationTimeout") != null);

            Robolectric.buildActivity(Main.class).setup();
            ServerStandIn.await(() -> !locations.getLocationUpdateListeners().isEmpty());
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(38.7);
            fix.setLongitude(-9.1);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
            ServerStandIn.await(() -> !StoreFactory.getReadingStore(context).getUnsentReadings("10").isEmpty());
            assertEquals(1, StoreFactory.getReadingStore(context).getUnsentReadings("10").size());
        } finally {
            server.process.destroy();
        }
    }
}
