package com.brarinix.fenrinia.api.dataAcquirer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

    private Application context;
    private SettingsStore settings;
    private ShadowLocationManager locations;
    private LocationEngine engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        settings = SettingsStoreFactory.create(context);
        settings.setValue("deviceId", "d1");
        settings.setValue("locationTimeout", "1");
        settings.setValue("locationAccuracyMaxRetries", "0");
        settings.setValue("locationAccuracyThreshold", "100");
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        newProcess();
        engine = new LocationEngine(context, null);
    }

    /**
     * The engine's location manager and listeners are static, made once a process: as in a new
     * process, the next cycle makes them on this test's context, so they listen to its fixes, and no
     * earlier cycle's lock is held.
     */
    public static void newProcess() {
        for (String field : new String[] { "locationManager", "gpsListener", "networkListener", "passiveListener" }) {
            ReflectionHelpers.setStaticField(LocationEngine.class, field, null);
        }
        for (String field : new String[] { "gpsUpdatesOn", "networkUpdatesOn", "passiveUpdatesOn" }) {
            ReflectionHelpers.setStaticField(LocationEngine.class, field, false);
        }
        ReflectionHelpers.setStaticField(LocationEngine.class, "lockTime", 0L);
    }

    /** A fix of that provider and accuracy (metres) at that time. */
    public static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(38.7 + accuracy / 10000.0);
        location.setLongitude(-9.1);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** Runs a one-shot cycle, feeds the fixes to its listeners once they listen, and waits for its end. */
    private List<Reading> cycle(boolean checkin, Location... fixes) throws Exception {
        engine.acquireLocation(checkin);
        for (int i = 0; i < 25 && locations.getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        for (Location fix : fixes) {
            locations.simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(3500);
        ReadingStore store = StoreFactory.getReadingStore(context);
        return store.getUnsentReadings("10");
    }

    @Test
    public void networkFixIsStoredUnsentWithBatteryAndConnectionState() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        new ZmReceiver().onReceive(context, battery);
        new ZmReceiver().onReceive(context, new Intent(ZmReceiver.connectivityChangeAction));

        List<Reading> readings = cycle(true,
                fix(LocationManager.NETWORK_PROVIDER, 20, System.currentTimeMillis()));

        assertEquals(1, readings.size());
        String data = readings.get(0).getData().toString();
        assertTrue(data, data.contains("\"battery\":45"));
        assertTrue(data, data.contains("\"batteryState\":\"discharging\""));
        assertTrue(data, data.contains("\"connState\""));
        assertTrue(data, data.contains("\"provider\":\"network\""));
        assertTrue(data, data.contains("\"fromCheckin\":1"));
    }

    @Test
    public void pausedSharingStoresNothingUntilItEnds() throws Exception {
        engine.pause(3600);
        assertEquals(0, cycle(false, fix(LocationManager.NETWORK_PROVIDER, 20, System.currentTimeMillis())).size());

        engine.resume();
        assertTrue(engine.isActive());
        assertEquals(1, StoreFactory.getReadingStore(context).getUnsentReadings("10").size());
    }

    @Test
    public void aCheckinAnsweredByTheLastFixIsStillStoredAsACheckin() throws Exception {
        Location fix = fix(LocationManager.NETWORK_PROVIDER, 20, System.currentTimeMillis());
        cycle(false, fix);
        int checkins = 0;
        for (Reading reading : cycle(true, new Location(fix))) {
            checkins += reading.getData().toString().contains("\"fromCheckin\":1") ? 1 : 0;
        }
        assertEquals(1, checkins);
    }

    /** Network fixes of 150 m, then 300 m, all above the threshold: the cycle stores the better one. */
    @Test
    public void aCycleWithOnlyInaccurateFixesStoresTheBestOfThem() throws Exception {
        long now = System.currentTimeMillis();
        List<Reading> readings = cycle(false, fix(LocationManager.NETWORK_PROVIDER, 150, now),
                fix(LocationManager.NETWORK_PROVIDER, 300, now + 1000));
        assertEquals(1, readings.size());
        assertEquals(38.715, readings.get(0).getData().getJSONObject("pos").getJSONObject("loc").getDouble("lat"), 1e-6);
    }
}
