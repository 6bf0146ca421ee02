package com.fenrinia.gpstracking.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.notification.NotificationAction;
import com.fenrinia.gpstracking.ui.ForgotPassword;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.SpeedAlertScreen;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app core: the start, the message bus, the manifest receiver and the account tiers. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    private ZmApplication app;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        app = (ZmApplication) RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(app);
        settings.setValue("deviceId", "1");
        DeviceManager.getStore(app).saveJson("1", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"parent\"}}"));
    }

    @Test
    public void theApplicationStartsItsServiceReceiverAndMessageBus() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ZmMainService.class.getName(), service.getComponent().getClassName());
        assertNotNull(app.getDataAcquirer());
        assertNotNull(ZmApplication.gpsController);
        assertNotNull(ZmApplication.getXmppClient());
        assertSame(ZmApplication.messageHandler, MessageRelay.getHandler());
        assertTrue(MessageRelay.nextSource() instanceof NotificationAction);

        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(ZmReceiver.class.getName(), receivers.get(0).activityInfo.name);
        boolean screenReceiver = false, connectivityReceiver = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            screenReceiver |= wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
            connectivityReceiver |= wrapper.broadcastReceiver instanceof ZmReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(screenReceiver);
        assertTrue(connectivityReceiver);
    }

    @Test
    public void aMessageCodeRunsTheTaskTheOpenScreenRegistered() {
        ActivityController<ForgotPassword> screen = Robolectric.buildActivity(ForgotPassword.class).setup();
        MessageRelay.sendEmpty(54);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(app.getString(R.string.pass_recovery_ok_message),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());

        shown.dismiss();
        screen.pause().stop();
        MessageRelay.sendEmpty(54);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void connectivityChangesPauseAndResumeTheSyncLoop() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        new ZmReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ZmApplication.messageHandler.hasMessages(89));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new ZmReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ZmApplication.messageHandler.hasMessages(90));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootReschedulesTheAgendaAlarms() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Device creator = DeviceManager.getInstance(app).getDevice();
        GroupFilter event = new AgendaDao(app).createYearlyEvent(creator, "Birthday",
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), null);
        event.setEndDate((int) (tomorrow.getTimeInMillis() / 1000) + 7 * 86400);
        event.setNotificationType(0);
        new AgendaDao(app).save(event);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getScheduledAlarms().clear();

        new ZmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNotNull(settings.getValue("lastBootTime"));
    }

    @Test
    public void theInstallReferrerStoresTheFamilyCode() throws Exception {
        String content = Base64.encodeToString("familyCode=AB12CD&name=Mum".getBytes("UTF-8"), Base64.NO_WRAP);
        String referrer = java.net.URLEncoder.encode("utm_source=zmusrinv&utm_content=" + content, "UTF-8");
        new ZmReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        assertEquals("AB12CD", settings.getValue("gPlayFamilyCode"));

        settings.setValue("gPlayFamilyCode", "none");
        String other = java.net.URLEncoder.encode("utm_source=adwords&utm_content=" + content, "UTF-8");
        new ZmReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", other));
        assertEquals("none", settings.getValue("gPlayFamilyCode"));
    }

    @Test
    public void accountTiersAreFreePaidAndTrialExpired() {
        int now = (int) (System.currentTimeMillis() / 1000);
        settings.setValue("accountCTime", String.valueOf(now - 3 * 86400));
        settings.setValue("accountTrialDays", "7");
        new DeviceAccountStatus(app);
        assertTrue(DeviceAccountStatus.isFreeAccount());
        assertFalse(DeviceAccountStatus.isTrialExpired());
        assertTrue(DeviceAccountStatus.isFeatureAvailable());

        settings.setValue("accountTrialDays", "2");
        new DeviceAccountStatus(app);
        assertTrue(DeviceAccountStatus.isTrialExpired());
        assertFalse(DeviceAccountStatus.isFeatureAvailable());
        assertFalse(DeviceAccountStatus.isAlertsEnabled());

        settings.setValue("isFreeAccount", "no");
        new DeviceAccountStatus(app);
        assertTrue(DeviceAccountStatus.isPremium());
        assertFalse(DeviceAccountStatus.isTrialExpired());
        assertTrue(DeviceAccountStatus.isFeatureAvailable());
    }

    @Test
    public void aFailedBannerLeavesTheScreenWithoutAnAd() {
        settings.setValue("lastSessionTime", "1700000000");
        settings.setValue("accountId", "1234");
        settings.setValue("accountAccessRules", "{\"mustShowAdsInsideApp\":{}}");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SpeedAlertScreen screen = new SpeedAlertScreen();
        main.openFragment(screen, Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        View banner = screen.getView().findViewById(R.id.llAdmob);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(((ViewGroup) banner).getChildAt(0) instanceof AdView);
    }
}
