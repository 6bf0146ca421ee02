package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.holders.SpeedCard;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.ui.factory.ZmSpeedometer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The speed alert screen and the alerts offered after setup. */
@RunWith(RobolectricTestRunner.class)
public class SpeedAndSetupAlertsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void threeDevices() throws Exception {
        for (String id : new String[] {"11", "12", "13"}) {
            DeviceManager.getStore(context).saveJson(id, new JSONObject("{\"deviceId\":\"" + id + "\",\"deviceName\":\"D" + id + "\"}"));
        }
        SettingsStoreFactory.create(context).setValue("deviceId", "11");
        SettingsStoreFactory.create(context).setValue("accountId", "1234567");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void speedLimitForTwoDevicesIsSavedWhenTheScreenIsLeft() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SpeedAlertScreen screen = new SpeedAlertScreen();
        main.openFragment(screen, true);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView strip = screen.getView().findViewById(R.id.devicesRecyclerView);
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 300);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View slot = strip.getChildAt(i);
            if ("13".equals(((MenuItem2) slot.getTag()).getDevice().getDeviceId())) slot.performClick();
        }
        ViewGroup speedometer = (ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.llMainContent))
                .getChildAt(((ViewGroup) screen.getView().findViewById(R.id.llMainContent)).getChildCount() - 1);
        assertTrue(speedometer instanceof ZmSpeedometer);
        View needle = null;
        for (int i = 0; i < speedometer.getChildCount(); i++) {
            if (speedometer.getChildAt(i).getClass().getSimpleName().equals("NeedleView")) needle = speedometer.getChildAt(i);
        }
        int centerX = ReflectionHelpers.getField(needle, "centerX");
        int centerY = ReflectionHelpers.getField(needle, "centerY");
        touch(needle, MotionEvent.ACTION_DOWN, centerX, centerY - 50);
        touch(needle, MotionEvent.ACTION_MOVE, centerX + 100, centerY);
        touch(needle, MotionEvent.ACTION_UP, centerX + 100, centerY);
        main.openFragment(new ProximityAlertsFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();

        List<AlertConfig> saved = AlertRepository.getInstance(context).findAllMatching(ZmConstants.speedEvents);
        assertEquals(1, saved.size());
        assertEquals(43.75f, saved.get(0).getSpeed(), 0.01f);
        assertEquals(Arrays.asList(11, 12), saved.get(0).getDevices());
    }

    @Test
    public void theSavedToastShowsWhenTheAppIsClosedRightAfterAnEdit() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SpeedAlertScreen screen = new SpeedAlertScreen();
        main.get().openFragment(screen, true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = screen.getView().findViewById(R.id.devicesRecyclerView);
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 300);
        strip.getChildAt(0).performClick();

        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(context.getString(R.string.alert_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertsSetupOfferCreatesAPlaceAlertAtTheFixAndASpeedAlert() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.38);
        fix.setLongitude(2.17);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        AlertsSetup setup = Robolectric.buildActivity(AlertsSetup.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.speedCheckBox).performClick();
        setup.findViewById(R.id.btnFinish).performClick();

        List<AlertConfig> place = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents);
        assertEquals(1, place.size());
        assertEquals(300f, place.get(0).getDistanceThreshold(), 0.01f);
        assertEquals(41.38, place.get(0).getPoints().get(0).getLatitude(), 1e-6);
        List<AlertConfig> speed = AlertRepository.getInstance(context).findAllMatching(ZmConstants.speedEvents);
        assertEquals(1, speed.size());
        assertEquals(16f, speed.get(0).getSpeed(), 0.01f);
        assertEquals(Arrays.asList(11), speed.get(0).getDevices());
        assertTrue(shadowOf(setup).getNextStartedActivity().getBooleanExtra("needAlertSync", false));
    }

    /**
     * Bob's readings at 5, 20 and 25 m/s pass a 10 m/s speed alert once: this phone's timeline
     * shows one speed card. (The card finds its alert by id once AlertEvent looks it up so.)
     */
    @Test
    public void aMemberOverTheSpeedLimitShowsOnTheTimeline() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-server-speed.log"));
        try {
            AlertConfig alert = new AlertConfig();
            alert.setType("overSpeed");
            alert.setSpeed(10);
            Main main = PlaceAlertTest.timelineAfter(context, server, alert,
                    "{\"pos\":{\"loc\":{\"lat\":41.38,\"lon\":2.17},\"hSpeed\":5}}",
                    "{\"pos\":{\"loc\":{\"lat\":41.39,\"lon\":2.17},\"hSpeed\":20}}",
                    "{\"pos\":{\"loc\":{\"lat\":41.4,\"lon\":2.17},\"hSpeed\":25}}");
            assertEquals(1, PlaceAlertTest.cards(main, SpeedCard.class).size());
        } finally {
            server.process.destroy();
        }
    }
}
