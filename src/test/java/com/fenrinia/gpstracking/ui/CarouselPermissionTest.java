package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarouselPermissionTest {

    @Test
    public void theCarouselAsksForEachPermissionAndGoesOnToMain() {
        Intent fromSetup = new Intent(RuntimeEnvironment.getApplication(), CarouselPermissionActivity.class)
                .putExtra("firstSession", true);
        CarouselPermissionActivity carousel = Robolectric.buildActivity(CarouselPermissionActivity.class, fromSetup).setup().get();
        ShadowActivity shadow = shadowOf(carousel);
        String[][] asked = {
                { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION },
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
        Intent main = shadow.getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("firstSession", false));
        assertTrue(carousel.isFinishing());
    }
}
