package com.fenrinia.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.general.ZmApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** A check-in of this device takes a fresh fix, leaves it unsent for the sync and tells the screens. */
@RunWith(RobolectricTestRunner.class)
public class CheckinPollerTest {

    private Application app;
    private ShadowLocationManager locations;
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsStore settings = SettingsStoreFactory.create(app);
        settings.setValue("deviceId", "1");
        settings.setValue("locationTimeout", "1");
        settings.setValue("locationAccuracyMaxRetries", "0");
        settings.setValue("locationAccuracyThreshold", "100");
        DeviceManager.getStore(app).saveJson("1", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{}}"));
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The cycle settings come with the account, so the engine starts with the next run of the app.
        settings.setValue("locationAcquireInterval", "3600");
        ((ZmApplication) app).getDataAcquirer().start();
        Thread.sleep(1500);
    }

    private void checkin() {
        CheckinPoller.startCheckin(DeviceManager.getInstance(app).getDevice(), () -> outcomes.add("arrived"),
                () -> outcomes.add("no provider"), () -> outcomes.add("timeout"), null, app);
    }

    @Test
    public void aCheckinStoresAnUnsentFixAndReportsItsArrival() throws Exception {
        checkin();
        Thread.sleep(500);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(38.7);
        fix.setLongitude(-9.1);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(StoreFactory.getReadingStore(app).getUnsentReadings("10").isEmpty());
        assertEquals(List.of("arrived"), outcomes);
        assertEquals(Boolean.FALSE, CheckinPoller.pendingDevices.get("1"));
    }

    @Test
    public void withoutAProviderOrANewFixTheCheckinEndsAtOnceOrTimesOut() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        checkin();
        assertEquals(List.of("no provider"), outcomes);

        Device other = new Device();
        other.setDeviceId("2");
        CheckinPoller.startCheckin(other, null, null, () -> outcomes.add("timeout"), null, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertEquals(List.of("no provider"), outcomes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("no provider", "timeout"), outcomes);
        assertEquals(null, CheckinPoller.pendingDevices.get("2"));
    }

    @Test
    public void twoCheckinsAskedTogetherBothTimeOut() {
        Device mum = new Device();
        mum.setDeviceId("2");
        Device dad = new Device();
        dad.setDeviceId("3");
        CheckinPoller.startCheckin(mum, null, null, () -> outcomes.add("timeout 2"), null, app);
        CheckinPoller.startCheckin(dad, null, null, () -> outcomes.add("timeout 3"), null, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of("timeout 2", "timeout 3"), outcomes);
    }
}
