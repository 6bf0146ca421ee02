package com.fenrinia.gpstracking.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.ui.Debug;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Fortumo purchase that a campaign's subscribe button starts (FortumoBillingManager.startPurchase),
 * its answer coming back through ZmActivity.onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class FortumoPurchaseTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SettingsStore settings = SettingsStoreFactory.create(context);
	private final File log = new File("target/family-server-campaigns.log");
	private final AdCampaignTest campaign = new AdCampaignTest();
	private Debug screen;
	private ShadowActivity.IntentForResult purchase;
	private Dialog campaignDialog;
	private static final String ACTIVATION = "\"accountTypeId\":\"2\",\"partnerCode\":\"7\",\"orderStatus\":\"purchased\"";

	@Before
	public void subscribe() throws Exception {
		settings.setValue("isFreeAccount", "yes");
		campaign.startServer(String.format(AdCampaignTest.CAMPAIGN, -1));
		screen = campaign.openScreen();
		AdCampaignTest.dialogOf(screen).getDialog().getWindow().getDecorView().findViewWithTag("subscribe").performClick();
		purchase = shadowOf(screen).getNextStartedActivityForResult();
		campaignDialog = ShadowDialog.getLatestDialog();
	}

	@After
	public void stopServer() {
		campaign.stopServer();
	}

	private void answer(int resultCode, Intent data) {
		shadowOf(screen).receiveResult(purchase.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String posted() throws Exception {
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	@Test
	public void aCancelledPaymentShowsItsStatusAndTheAccountStaysFree() throws Exception {
		// The payment screen that the purchase opened answers as it closes.
		Activity fortumo = Robolectric.buildActivity(Class.forName(purchase.intent.getComponent().getClassName())
				.asSubclass(Activity.class), purchase.intent).setup().get();
		answer(shadowOf(fortumo).getResultCode(), shadowOf(fortumo).getResultIntent());

		String posted = "";
		for (int i = 0; i < 100 && !posted.contains("subscribeCanceled"); i++) {
			Thread.sleep(100);
			posted = posted();
		}
		assertTrue(posted, posted.contains("\"action\":\"subscribeCanceled\""));
		assertEquals("yes", settings.getValue("isFreeAccount"));
		assertTrue(DeviceAccountStatus.isFreeAccount());
		assertSame(campaignDialog, ShadowDialog.getLatestDialog());
		assertFalse(posted.contains("\"partnerCode\":\"7\""));
	}

	@Test
	public void aPaidAnswerSetByTheTestIsActivatedOnTheServerAndRestartsTheApp() throws Exception {
		answer(Activity.RESULT_OK, new Intent().putExtra("billing_status", 2).putExtra("payment_code", "fortumo-order-1"));

		assertEquals("no", settings.getValue("isFreeAccount"));
		String posted = "";
		for (int i = 0; i < 100 && !posted.contains(ACTIVATION); i++) {
			Thread.sleep(100);
			posted = posted();
		}
		assertTrue(posted, posted.matches("(?s).*POST /api/events deviceId=\\d+ cmd=POST data=\\{[^\n]*" + ACTIVATION + "[^\n]* -> 200.*"));
		Dialog restart = ShadowDialog.getLatestDialog();
		assertTrue(restart.isShowing());
		assertEquals(context.getString(R.string.app_restart_alert), shadowOf((ProgressDialog) restart).getMessage().toString());
	}

	@Test
	public void aFailedOrPendingBillingLeavesTheAccountFree() throws Exception {
		answer(Activity.RESULT_OK, new Intent().putExtra("billing_status", 3).putExtra("payment_code", "fortumo-order-2"));
		answer(Activity.RESULT_OK, new Intent().putExtra("billing_status", 1).putExtra("payment_code", "fortumo-order-3"));

		assertEquals("yes", settings.getValue("isFreeAccount"));
		assertSame(campaignDialog, ShadowDialog.getLatestDialog());
		Thread.sleep(500);
		assertFalse(posted().contains("\"partnerCode\":\"7\""));
	}
}
