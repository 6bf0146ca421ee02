package com.fenrinia.gpstracking.ui.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The timeline screen asks for location settings while a provider is off. */
@RunWith(RobolectricTestRunner.class)
public class GpsDialogTest {

    @Test
    public void theTimelineOpensTheGpsDialogWhoseButtonOpensLocationSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsStore settings = SettingsStoreFactory.create(app);
        settings.setValue("deviceId", "1");
        settings.setValue("lastSessionTime", "1700000000");
        settings.setValue("accountId", "1234");
        DeviceManager.getStore(app).saveJson("1", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"parent\"}}"));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GpsDialog.dismissIfLocationEnabled(app);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.openFragment(new MapTimelineFragment(), Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
