package com.brarinix.fenrinia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.brarinix.fenrinia.api.account.AccountAccessRules;
import com.brarinix.fenrinia.api.account.PasswordValidator;
import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.ControlCondition;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account's rules, the app lock and the helpers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void apiUtilsHashParseCheckAndConvert() {
		assertEquals("5d41402abc4b2a76b9719d911017c592", ApiUtils.md5("hello"));
		assertEquals(Integer.valueOf(Color.rgb(255, 128, 0)), ApiUtils.parseColor("rgb(255, 128, 0)"));
		assertEquals(Integer.valueOf(Color.rgb(1, 2, 3)), ApiUtils.parseColor("rgba(1,2,3,4)"));
		assertTrue(ApiUtils.isValidEmail("ann@example.org"));
		assertFalse(ApiUtils.isValidEmail("ann@exampleorg"));
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(1500999L);
		assertEquals(1500, ApiUtils.toUnixSeconds(time));
		assertEquals(1500000L, ApiUtils.secondsToMillis(1500));
	}

	@Test
	public void appLockAcceptsOnlyTheRightPassword() throws Exception {
		SettingsStore settings = SettingsStoreFactory.create(context);
		settings.setValue("deviceId", "7");
		AccountAccessRules.saveAccountInfo(new JSONObject("{\"accountCtime\":1000}"), context);
		String hash = ApiUtils.md5("1000") + ApiUtils.md5("7") + ApiUtils.md5("10007" + ApiUtils.md5("secret"));
		DeviceManager.getStore(context).saveJson("7", new JSONObject().put("cfg", new JSONObject().put("usePasswordHash", hash)));

		assertTrue(PasswordValidator.isPasswordValid("secret", context));
		assertFalse(PasswordValidator.isPasswordValid("Secret", context));
	}

	@Test
	public void accessRulesAllowListedRulesFromTheirDate() throws Exception {
		int tomorrow = ApiUtils.toUnixSeconds(null) + 86400;
		AccountAccessRules.saveAccountInfo(new JSONObject("{\"freeAccount\":false,\"accessRules\":{"
				+ "\"always\":{},\"open\":{\"expiresDate\":1000},\"later\":{\"expiresDate\":" + tomorrow + "}}}"), context);

		assertEquals("no", SettingsStoreFactory.create(context).getValue("isFreeAccount"));
		assertTrue(AccountAccessRules.isAccessAllowed("always", context));
		assertTrue(AccountAccessRules.isAccessAllowed("open", context));
		assertFalse(AccountAccessRules.isAccessAllowed("later", context));
		assertFalse(AccountAccessRules.isAccessAllowed("missing", context));
	}

	@Test
	public void campaignControlExcludesByConditions() {
		SettingsStoreFactory.create(context).setValue("isFreeAccount", "no");
		CampaignControl control = new CampaignControl();
		control.setRank(2);
		control.setConditions(Arrays.asList(new ControlCondition("maxNumberToShow", "3"),
				new ControlCondition("totalSessionsToShow", "5")));
		assertFalse(control.isEligible(context, 5));
		assertTrue(control.isEligible(context, 4));
		control.setRank(3);
		assertTrue(control.isEligible(context, 5));

		control.setConditions(Arrays.asList(new ControlCondition("excludeSubscribers", "true")));
		assertTrue(control.isEligible(context, null));
	}
}
