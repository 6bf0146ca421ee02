package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarouselPermissionTest {

    /** Goes through the six pages, each permission granted; returns the screen the last one opens. */
    private static Intent throughThePages(Intent fromSetup) {
        CarouselPermissionActivity carousel = Robolectric.buildActivity(CarouselPermissionActivity.class, fromSetup).setup().get();
        ShadowActivity shadow = shadowOf(carousel);
        String[][] asked = {
                // from Android 11 on, background location can't be asked for with fine location
                { Manifest.permission.ACCESS_FINE_LOCATION },
                null,
                { Manifest.permission.ACTIVITY_RECOGNITION },
                { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS },
                { Manifest.permission.READ_PHONE_STATE } };
        for (String[] permissions : asked) {
            carousel.findViewById(R.id.btnCarouselAction).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (permissions == null) {
                assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
            } else {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                assertEquals(101, request.requestCode);
                assertArrayEquals(permissions, request.requestedPermissions);
                int[] granted = new int[permissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // the system's answer, which also ends the pending request
                ReflectionHelpers.setField(Activity.class, carousel, "mHasCurrentPermissionsRequest", false);
                carousel.onRequestPermissionsResult(101, permissions, granted);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        carousel.findViewById(R.id.btnCarouselAction).performClick();
        assertTrue(carousel.isFinishing());
        return shadow.getNextStartedActivity();
    }

    @Test
    public void theCarouselAsksForEachPermissionAndGoesOnToMain() {
        Intent main = throughThePages(new Intent(RuntimeEnvironment.getApplication(), CarouselPermissionActivity.class)
                .putExtra("firstSession", true).putExtra("needCreateAlerts", false));
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("firstSession", false));
    }

    /** DeviceSetup's first admin: the permissions, then the first alerts, then Main with DeviceSetup's extras. */
    @Test
    public void theFirstAdminGoesOnToAlertsSetupAndThenToMainWithTheExtras() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager.getStore(context).saveJson("11", new JSONObject("{\"deviceId\":\"11\",\"deviceName\":\"Ann\"}"));
        SettingsStoreFactory.create(context).setValue("deviceId", "11");
        android.location.LocationManager location = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        Intent alerts = throughThePages(new Intent(context, CarouselPermissionActivity.class)
                .putExtra("firstSession", true).putExtra("needCreateAlerts", true).putExtra("goToChatScreen", true));
        assertEquals(AlertsSetup.class.getName(), alerts.getComponent().getClassName());

        AlertsSetup setup = Robolectric.buildActivity(AlertsSetup.class, alerts).setup().get();
        setup.findViewById(R.id.btnFinish).performClick();
        Intent back = shadowOf(setup).getNextStartedActivity();
        assertEquals(CarouselPermissionActivity.class.getName(), back.getComponent().getClassName());
        CarouselPermissionActivity carousel = Robolectric.buildActivity(CarouselPermissionActivity.class, back).setup().get();
        Intent main = shadowOf(carousel).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("firstSession", false));
        assertTrue(main.getBooleanExtra("goToChatScreen", false));
    }
}
