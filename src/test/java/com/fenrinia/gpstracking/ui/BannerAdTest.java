package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The banner of an account whose access rules ask for ads, on the timeline and on family permissions. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The view in the shown screen's banner slot once its banner runnable has run (3 s after resume). */
    private View banner(Intent intent) {
        ZmActivity.currentFragment = null;
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View slot = ((ViewGroup) main.get().getCurrentFragment().getView().findViewById(R.id.llAdmob)).getChildAt(0);
        main.pause().stop().destroy();
        return slot;
    }

    @Test
    public void theBannerWaitsOutTheFirstSessionThenShowsOnTheTimelineAndFamilyPermissions() throws Exception {
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue("deviceId", "1");
        settings.setValue("accountId", "1234");
        settings.setValue("accountAccessRules", "{\"mustShowAdsInsideApp\":{}}");
        DeviceManager.getStore(context).saveJson("1", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"parent\"}}"));

        assertNull("no banner in the first session", banner(new Intent(context, Main.class)));
        assertTrue(banner(new Intent(context, Main.class)) instanceof AdView);
        assertTrue(banner(new Intent(context, Main.class).putExtra("goToFamilyPermission", true)) instanceof AdView);

        settings.setValue("accountAccessRules", "{}");
        assertNull("no banner where the rules don't ask for ads", banner(new Intent(context, Main.class)));
    }
}
