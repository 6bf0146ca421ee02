package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.account.AccountAccessRules;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The program's start, from the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** This device, 7 "Ann", registered in family account 1234567 created at 1000 s, with this configuration. */
    public static void registered(Context context, JSONObject cfg) throws Exception {
        ZmActivity.currentFragment = null; // as in a new process: an earlier test's Main was never stopped
        SettingsStoreFactory.create(context).setValue("deviceId", "7");
        AccountAccessRules.saveAccountInfo(new JSONObject("{\"accountCtime\":1000,\"accountId\":1234567}"), context);
        DeviceManager.getStore(context).saveJson("7", new JSONObject().put("deviceName", "Ann").put("cfg", cfg));
    }

    private static <T extends android.app.Activity> T follow(Intent intent, Class<T> type) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void firstStartGoesThroughTermsAndWelcomePagesToSignUp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        SplashTermsActivity terms = follow(shadowOf(splash).getNextStartedActivity(), SplashTermsActivity.class);
        CheckBox accept = terms.findViewById(R.id.cbReadTerms);
        Button next = terms.findViewById(R.id.btnContinue);
        accept.setChecked(false);
        assertEquals(false, next.isEnabled());
        accept.setChecked(true);
        next.performClick();
        WelcomeActivity welcome = follow(shadowOf(terms).getNextStartedActivity(), WelcomeActivity.class);
        Button pageButton = welcome.findViewById(R.id.btnNext);
        assertEquals(welcome.getString(R.string.skip), pageButton.getText().toString());
        androidx.viewpager.widget.ViewPager pager = welcome.findViewById(R.id.vpWelcome);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pageButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        pageButton.performClick();
        follow(shadowOf(welcome).getNextStartedActivity(), LoginMethodActivity.class);
    }

    @Test
    public void registeredDeviceStartsOnMainWithTheHomeTimeline() throws Exception {
        registered(context, new JSONObject().put("deviceUserType", "admin"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Main main = follow(shadowOf(splash).getNextStartedActivity(), Main.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapTimelineFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void backDuringTheSplashDelayOpensNoScreen() throws Exception {
        registered(context, new JSONObject().put("deviceUserType", "admin"));
        org.robolectric.android.controller.ActivityController<SplashScreen> splash =
                Robolectric.buildActivity(SplashScreen.class).setup();
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void appLockAsksThePasswordFirstRefusesAWrongOneAndOpensMainOnTheRightOne() throws Exception {
        String hash = ApiUtils.md5("1000") + ApiUtils.md5("7") + ApiUtils.md5("10007" + ApiUtils.md5("secret"));
        registered(context, new JSONObject().put("deviceUserType", "admin")
                .put("usePasswordHash", hash).put("usePasswordWhere", "startScreen"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        PasswordScreen lock = follow(shadowOf(splash).getNextStartedActivity(), PasswordScreen.class);
        EditText password = lock.findViewById(R.id.etPassword);
        password.setText("Secret");
        lock.findViewById(R.id.btnAccessAccount).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(lock).getNextStartedActivity());
        password.setText("secret");
        lock.findViewById(R.id.btnAccessAccount).performClick();
        assertEquals(Main.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aChildDeviceStartsOnTheChatAndALockElsewhereDoesNotAskAtTheStart() throws Exception {
        registered(context, new JSONObject().put("deviceUserType", "child")
                .put("usePasswordHash", "x").put("usePasswordWhere", "settings"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("goToChatScreen", false));
    }
}
