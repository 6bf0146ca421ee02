package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.fenrinia.gpstracking.Launch;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The support screens (FAQ, support mail) and the debug screen, as the drawer and toolbar open them. */
@RunWith(RobolectricTestRunner.class)
public class SupportAndDebugTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		SettingsStore settings = SettingsStoreFactory.create(context);
		settings.setValue("deviceId", "7");
		settings.setValue("accountId", "1234567");
		settings.setValue("accountAccessRules", "{}");
		DeviceManager.getStore(context).saveJson("7", new JSONObject(
				"{\"cfg\":{\"deviceUserType\":\"admin\",\"version\":\"4.2\"},\"deviceName\":\"Ana\"}"));
	}

	/** The FAQ as the side menu's Support opens it, with the addresses that the program's start (Launch) sets. */
	@Test
	public void theFaqListsTheServersQuestionsAndATapOpensTheAnswer() throws Exception {
		ServerStandIn server = new ServerStandIn(new File("target/family-server-faq.log"));
		try {
			Launch.useServer(context, server.base);
			SupportFaq faq = Robolectric.buildActivity(SupportFaq.class).setup().get();
			RecyclerView list = faq.findViewById(R.id.rvQuestions);
			for (int i = 0; i < 1000 && list.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			list.measure(0, 0);
			list.layout(0, 0, 1000, 2000);
			assertEquals(2, list.getAdapter().getItemCount());
			View row = list.getChildAt(0);
			assertEquals("How do I add a family member?", ((TextView) row.findViewById(R.id.tvQuestionTitle)).getText().toString());
			assertEquals(View.GONE, row.findViewById(R.id.rlQuestionAnswer).getVisibility());
			row.findViewById(R.id.ivExpandQuestion).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			list.layout(0, 0, 1000, 2000);
			View answer = list.getChildAt(0).findViewById(R.id.rlQuestionAnswer);
			assertEquals(View.VISIBLE, answer.getVisibility());
			assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvQuestionAnswer)).getText().toString().startsWith("Open the menu"));

			faq.findViewById(R.id.btnSupport).performClick();
			assertEquals(SupportMessageActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.process.destroy();
		}
	}

	@Test
	public void aFailedFaqLoadShowsOnlyTheRefreshButton() throws Exception {
		int closedPort;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		SettingsStoreFactory.create(context).setValue("supportQuestionsURL", "http://127.0.0.1:" + closedPort + "/api/faq");
		SupportFaq faq = Robolectric.buildActivity(SupportFaq.class).setup().get();
		View refresh = faq.findViewById(R.id.ivRefreshQuestions);
		for (int i = 0; i < 1000 && refresh.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.GONE, faq.findViewById(R.id.rvQuestions).getVisibility());
		assertEquals(View.GONE, faq.findViewById(R.id.pbLoadingQuestions).getVisibility());
	}

	@Test
	public void theSupportMessageOpensAMailWithTheDevicesDetails() {
		SupportMessageActivity support = Robolectric.buildActivity(SupportMessageActivity.class).setup().get();
		((EditText) support.findViewById(R.id.etMessageDescription)).setText("The map stays empty");
		support.onOptionsItemSelected(new RoboMenuItem(R.id.menu_support_send));
		Intent chooser = shadowOf(support).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getData().toString().startsWith("mailto:"));
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		assertTrue(subject, subject.contains("7|"));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("The map stays empty") && body.contains("Ana") && body.contains("4.2"));
		// the chooser's return closes the screen
		support.onActivityResult(1, 0, null);
		assertTrue(support.isFinishing());
	}

	@Test
	public void theDebugScreensButtonsOpenWhatTheyName() {
		Debug debug = Robolectric.buildActivity(Debug.class).setup().get();
		debug.findViewById(R.id.buttonCarouselPermissions).performClick();
		assertEquals(CarouselPermissionActivity.class.getName(),
				shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
		// the monitoring debug screen and the licences screen open and show their views
		Robolectric.buildActivity(ActivityMonitoringDebug.class).setup();
		Robolectric.buildActivity(OpenSourceLicensesScreen.class).setup();
	}
}
