package com.fenrinia.gpstracking.general;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.CheckinPoller;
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

    /** Whether a stored reading carries this battery level, which only the started engine hears of. */
    private static boolean readingWithBattery(Context context, int level) {
        for (Reading reading : StoreFactory.getReadingStore(context).getUnsentReadings("10")) {
            if (reading.getData().toString().contains("\"battery\":" + level)) return true;
        }
        return false;
    }

    @Test
    public void afterSignUpTheEngineStartsAndItsReadingsCarryTheDeviceState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SettingsStore settings = SettingsStoreFactory.create(context);
        ServerStandIn server = new ServerStandIn(new File("target/engine-server.log"));
        try {
            settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
            SyncFactory.getAccountSync(context).runSync();
            ServerStandIn.await(() -> settings.getValue("locationAcquireInterval") != null);

            Robolectric.buildActivity(Main.class).setup();
            context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 100));
            shadowOf(Looper.getMainLooper()).idle();
            // A reading of the started engine, by a check-in's cycle that waits a second, not the server's 30 s.
            settings.setValue("locationTimeout", "1");
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(38.7);
            fix.setLongitude(-9.1);
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
            CheckinPoller.startCheckin(DeviceManager.getInstance(context).getDevice(), () -> { }, () -> { }, () -> { },
                    null, context);
            ServerStandIn.await(() -> readingWithBattery(context, 37));
            assertTrue(readingWithBattery(context, 37));
        } finally {
            server.process.destroy();
        }
    }
}
