package com.fenrinia.gpstracking.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.PaidStore;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.billing.BillingManager;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.ui.NewUpgradeScreenActivity;
import com.fenrinia.gpstracking.ui.payment.googleplay.GooglePlayBtnView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

/** The upgrade screen with Play Billing, the trial, and the payment options. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndPaymentTest {

    private static final String SKU = "com.fenrinia.base.family.assistant.monthly.subscription.5";
    private Context context;
    private SettingsStore settings;

    @Before
    public void freshBilling() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue("isFreeAccount", "yes");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribeStartsThePurchaseFlowWhichAnswersUnpaid() throws Exception {
        NewUpgradeScreenActivity screen = Robolectric.buildActivity(NewUpgradeScreenActivity.class).setup().get();
        idle();
        Button subscribe = screen.findViewById(R.id.btnSubscription);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.tvDisclaimer)).getText().length() > 0);

        subscribe.performClick();
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        Dialog failed = ShadowDialog.getLatestDialog();
        assertNotNull("the flow ends with the payment-failed popup", failed);
        assertTrue(failed.isShowing());
        assertEquals("yes", settings.getValue("isFreeAccount"));
    }

    @Test
    public void aPaidPurchaseIsActivatedOnTheServerAndRestartsTheApp() throws Exception {
        File log = new File("target/family-server-billing.log");
        ServerStandIn server = new ServerStandIn(log);
        try {
            settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
            SyncFactory.getAccountSync(context).runSync();
            for (int i = 0; i < 1000 && settings.getValue("deviceKey") == null; i++) {
                Thread.sleep(100);
                idle();
            }
            NewUpgradeScreenActivity screen = Robolectric.buildActivity(NewUpgradeScreenActivity.class).setup().get();
            idle();

            PaidStore.pay(BillingManager.getInstance(screen), SKU);
            assertEquals("no", settings.getValue("isFreeAccount"));
            String posted = "";
            for (int i = 0; i < 1000 && !posted.contains("gdroidmkt"); i++) {
                Thread.sleep(100);
                posted = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            }
            assertTrue(posted, posted.matches("(?s).*POST /api/events .*gdroidmkt.* -> 200.*"));
            // The server keeps the activation: the next account sync leaves the account paid.
            DeviceSync account = SyncFactory.getAccountSync(context);
            account.disable();
            account.fetchDevices();
            assertEquals("no", settings.getValue("isFreeAccount"));

            idle();
            Dialog restart = ShadowDialog.getLatestDialog();
            assertTrue(restart.isShowing());
            assertTrue(shows(restart.getWindow().getDecorView(), context.getString(R.string.app_restart_alert)));
        } finally {
            server.process.destroy();
        }
    }

    @Test
    public void aTrialPastItsDaysCountsAsExpired() {
        long now = ApiUtils.toUnixSeconds(Calendar.getInstance());
        settings.setValue("accountTrialDays", "7");
        settings.setValue("accountCTime", String.valueOf(now - 8 * 86400));
        new DeviceAccountStatus(context);
        assertTrue(DeviceAccountStatus.isTrialExpired());

        settings.setValue("accountCTime", String.valueOf(now - 6 * 86400));
        assertFalse(DeviceAccountStatus.isTrialExpired());

        settings.setValue("accountCTime", String.valueOf(now - 8 * 86400));
        settings.setValue("isFreeAccount", "no");
        assertFalse("a paid account never expires", DeviceAccountStatus.isTrialExpired());
    }

    @Test
    public void thePaymentOptionsShowTheButtonsOfEachGatewayType() {
        Activity from = Robolectric.buildActivity(NewUpgradeScreenActivity.class).setup().get();
        PaymentLauncher.launch(from, from, null, "activation-1", true);
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(GatewaysListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, buttons(Robolectric.buildActivity(GatewaysListActivity.class, opened).setup().get()));

        int[][] expected = { { -1, 1 }, { 1, 1 }, { 4, 2 }, { 5, 1 }, { 6, 1 }, { 7, 1 } };
        for (int[] gateway : expected) {
            PaymentOptionsView.productId = null;
            Intent intent = new Intent(context, FailReturnActivity.class).putExtra("paymentGateway", gateway[0]);
            Activity screen = Robolectric.buildActivity(FailReturnActivity.class, intent).setup().get();
            assertEquals("gateway " + gateway[0], gateway[1], buttons(screen));
            if (gateway[0] == 4) {
                assertTrue(shows(screen.getWindow().getDecorView(), context.getString(R.string.monthly) + "\nUSD 9.99"));
                assertTrue(shows(screen.getWindow().getDecorView(), context.getString(R.string.yearly) + "\nUSD 39.99"));
            }
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static int buttons(Activity screen) {
        return count(screen.findViewById(R.id.llPaymentListPlace));
    }

    private static int count(View view) {
        if (view instanceof GooglePlayBtnView) {
            return 1;
        }
        int found = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }
}
