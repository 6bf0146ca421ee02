package com.fenrinia.gpstracking.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.CampaignDao;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.CampaignSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.cards.TimelineCardsTest;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.Debug;
import com.fenrinia.gpstracking.ui.Main;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A rewarded-video campaign from the server, shown on the screen its event names (here Debug). */
@RunWith(RobolectricTestRunner.class)
public class AdCampaignTest {

	static final String WAIT = "{\\\"type\\\":\\\"wait\\\",\\\"label\\\":\\\"Wait\\\",\\\"description\\\":\\\"3 s\\\",\\\"value\\\":\\\"3\\\"}";
	static final String SUBSCRIBE = "{\\\"type\\\":\\\"subscribe\\\",\\\"label\\\":\\\"Subscribe\\\",\\\"description\\\":\\\"No ads\\\","
			+ "\\\"fortumoServiceId\\\":\\\"svc\\\",\\\"fortumoAppSecret\\\":\\\"sec\\\",\\\"fortumoProductName\\\":\\\"Premium\\\","
			+ "\\\"subscriptionAccountTypeId\\\":\\\"2\\\"}";
	static final String CAMPAIGN = "{\"campaigns\":[{\"id\":\"c1\",\"type\":\"RewardedVideoWithSubscription\","
			+ "\"adUID\":\"unit-1\",\"content\":\"Watch or wait, |device-name|\",\"warning\":\"\",\"cTime\":1,"
			+ "\"buttons\":\"[" + WAIT + "," + SUBSCRIBE + "]\","
			+ "\"events\":[{\"event\":\"enter\",\"place\":\"Debug\"}],\"actions\":{\"showCampaign\":\"c1\"},"
			+ "\"conditions\":{\"maxNumberToShow\":\"%d\"}}]}";

	private final Context context = RuntimeEnvironment.getApplication();
	private ServerStandIn server;

	void startServer(String campaigns) throws Exception {
		File state = new File("target/campaign-state.json");
		Files.write(state.toPath(), campaigns.getBytes("UTF-8"));
		server = new ServerStandIn(new File("target/family-server-campaigns.log"), state.getAbsolutePath());
		SettingsStore settings = SettingsStoreFactory.create(context);
		settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
		DeviceSync account = SyncFactory.getAccountSync(context);
		account.disable();
		account.runSync();
		CountDownLatch stored = new CountDownLatch(1);
		CampaignSync sync = new CampaignSync(context);
		sync.setSuccessListener(stored::countDown);
		sync.requestCampaigns();
		assertTrue(stored.await(30, TimeUnit.SECONDS));
		// a fresh process: no campaigns cached by an earlier screen
		ReflectionHelpers.setStaticField(AdCampaignManager.class, "campaigns", null);
	}

	@After
	public void stopServer() {
		if (server != null) server.process.destroy();
	}

	Debug openScreen() {
		Debug screen = Robolectric.buildActivity(Debug.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static DialogFragment dialogOf(Debug screen) {
		return (DialogFragment) screen.getFragmentManager().findFragmentByTag("DebugRewardedVideo");
	}

	@Test
	public void waitingOutTheCountdownClosesTheDialogAndSubscribeStaysUnpaid() throws Exception {
		startServer(String.format(CAMPAIGN, -1));
		Debug screen = openScreen();
		DialogFragment dialog = dialogOf(screen);
		assertNotNull("the campaign's dialog opens on its screen", dialog);
		TextView content = dialog.getDialog().findViewById(R.id.tvContent);
		String name = ((ZmApplication) context).getCurrentDevice().getName();
		assertEquals("Watch or wait, " + name, content.getText().toString());

		dialog.getDialog().getWindow().getDecorView().findViewWithTag("subscribe").performClick();
		Intent purchase = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertNotNull(purchase);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("no", SettingsStoreFactory.create(context).getValue("isFreeAccount"));

		// no video could load, so the wait button is shown; its countdown ends the dialog
		dialog.getDialog().getWindow().getDecorView().findViewWithTag("wait").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertNull(dialogOf(screen));
		CampaignDao campaigns = new CampaignDao(context);
		campaigns.open();
		assertEquals("waited", campaigns.getByForeignId("c1").getTitle());
	}

	@Test
	public void aCampaignWithSubscribeBeforeWaitShowsBothWithAnOrBetween() throws Exception {
		startServer(String.format(CAMPAIGN, -1).replace(WAIT + "," + SUBSCRIBE, SUBSCRIBE + "," + WAIT));
		Debug screen = openScreen();
		View buttons = dialogOf(screen).getDialog().getWindow().getDecorView();
		assertNotNull(buttons.findViewWithTag("divider"));

		buttons.findViewWithTag("subscribe").performClick();
		assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
		buttons.findViewWithTag("wait").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertNull(dialogOf(screen));
	}

	@Test
	public void aCampaignShownItsMaximumNumberOfTimesIsNotShownAgain() throws Exception {
		startServer(String.format(CAMPAIGN, 1));
		Debug first = openScreen();
		assertNotNull(dialogOf(first));
		ReflectionHelpers.setStaticField(AdCampaignManager.class, "campaigns", null);
		assertNull(dialogOf(openScreen()));
	}

	private static RecyclerView cards(Main main, int count) {
		RecyclerView list = TimelineCardsTest.cards(main);
		for (int i = 0; i < 100 && list.getChildCount() < count; i++) {
			SystemClock.sleep(20);
			list = TimelineCardsTest.cards(main);
		}
		return list;
	}

	private static String nativeAd(String id, String type, int position) {
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"adUID\":\"unit-" + id + "\",\"events\":["
				+ "{\"event\":\"enter\",\"place\":\"homeCards\",\"element\":\"top|" + position + "\"},"
				+ "{\"event\":\"scroll\",\"place\":\"homeCards\"}],\"actions\":{\"showCampaign\":\"" + id + "\"}}";
	}

	@Test
	public void nativeAdCampaignsPutTheirAdsIntoTheTimelineCardsAtTheirPositions() throws Exception {
		startServer("{\"campaigns\":[" + nativeAd("n1", "ContentNativeAds", 0) + "," + nativeAd("n2", "AppInstallNativeAds", 1)
				+ "," + nativeAd("n3", "ExpressNativeAds", 2) + "]}");
		SettingsStore settings = SettingsStoreFactory.create(context);
		// the rating card was offered before, so no card comes in above these three
		settings.setValue("ratingCardShown", "1");
		String own = settings.getValue("deviceId");
		TimelineCardsTest.event("panic", 60, own);
		TimelineCardsTest.event("cardCheckin", 120, own);
		TimelineCardsTest.event("panic", 180, own);
		// Main's shown fragment is static; the earlier tests' screens never stopped
		ZmActivity.currentFragment = null;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RecyclerView list = cards(main, 3);
		View content = ((ViewGroup) list.getChildAt(0).findViewById(R.id.llAd)).getChildAt(0);
		View appInstall = ((ViewGroup) list.getChildAt(1).findViewById(R.id.llAd)).getChildAt(0);
		ViewGroup express = (ViewGroup) ((ViewGroup) list.getChildAt(2).findViewById(R.id.llAd)).getChildAt(0);
		assertTrue(content instanceof NativeContentAdView);
		assertTrue(appInstall instanceof NativeAppInstallAdView);
		assertTrue(express.getChildAt(0) instanceof NativeExpressAdView);
		// the ads stand-in has no ad to give: a failed native ad hides its view
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, content.getVisibility());
		assertEquals(View.GONE, appInstall.getVisibility());

		// a newer card moves the others down, so each card's view is bound again at another position
		TimelineCardsTest.event("cardCheckin", 30, own);
		assertEquals(4, cards(main, 4).getChildCount());
	}
}
