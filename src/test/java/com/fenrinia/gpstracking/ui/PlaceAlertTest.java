package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.ui.tutorial.TutorialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Place alerts: drawn on AddProximityAlert's map, listed by ProximityAlertsFragment. */
@RunWith(RobolectricTestRunner.class)
public class PlaceAlertTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void twoDevices() throws Exception {
        DeviceManager.getStore(context).saveJson("11", new JSONObject("{\"deviceId\":\"11\",\"deviceName\":\"Ann\"}"));
        DeviceManager.getStore(context).saveJson("12", new JSONObject("{\"deviceId\":\"12\",\"deviceName\":\"Bob\"}"));
        SettingsStoreFactory.create(context).setValue("deviceId", "11");
    }

    private GoogleMap[] mapOf(AddProximityAlert screen) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mfMapView))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void geofenceTutorialShowsOnceAndNotAgain() {
        Robolectric.buildActivity(AddProximityAlert.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof TutorialDialog);
        assertTrue(first.isShowing());
        first.dismiss();
        ShadowDialog.reset();

        Robolectric.buildActivity(AddProximityAlert.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second == null || !(second instanceof TutorialDialog) || !second.isShowing());
    }

    @Test
    public void placeAlertDrawnOnTheMapIsSavedAndListed() {
        ActivityController<AddProximityAlert> controller = Robolectric.buildActivity(AddProximityAlert.class).setup();
        AddProximityAlert screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = mapOf(screen)[0];
        map.clickMap(new LatLng(41.38, 2.17));
        screen.findViewById(R.id.ivIncreaseAlertRadius).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<AlertConfig> alerts = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents);
        assertEquals(1, alerts.size());
        AlertConfig alert = alerts.get(0);
        assertEquals(41.38, alert.getPoints().get(0).getLatitude(), 1e-6);
        assertTrue(alert.getDevices().contains(11) && alert.getDevices().contains(12));
        assertTrue(alert.getDays().optBoolean("sat"));
        assertTrue(screen.isFinishing());
    }
}
