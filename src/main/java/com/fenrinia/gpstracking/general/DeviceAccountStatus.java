/*
 * Holds account and device status for the tracking app and builds an owner profile from the
 * phone's own records. The constructor fills static state: the settings store, feature flags read
 * from the stored device's config properties, the package config, and configIndex, which picks a
 * slot in the config arrays. The static accessors read that state, so an instance must be built
 * before they are called. getOwnerInfo2 chains the private contact lookups (profile id, email
 * lookup, display name, profile phone) into one OwnerInfo.
 */
package com.fenrinia.gpstracking.general;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Profile;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.account.AccountAccessRules;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.config.AppConfig.PackageSettings;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Calendar;

public final class DeviceAccountStatus
{
	private static Context appContext;
	private static SettingsStore settings;

	/**
	 * Each construction overwrites the static fields shared by all callers, so the last context
	 * passed in wins.
	 */
	public DeviceAccountStatus(Context ctx)
	{
		appContext = ctx;
		settings = SettingsStoreFactory.create(appContext);

		if (appContext != null)
		{
			Store deviceStore = DeviceManager.getStore(appContext);
			Device device = null;
			// If getDevice throws, the failure is reported as an analytics event and the flags
			// below keep their current static values, which start as true.
			try
			{
				device = deviceStore.getDevice();
			}
			catch (java.lang.Exception e1)
			{
				EventReporter.sendEvent(appContext, "ZmDeviceAccount", "loadServerSidePermissions", "Exception", e1.getMessage());
			}

			if (device != null)
			{
				// A missing property leaves the feature on; a present one goes through
				// Boolean.parseBoolean, so any value other than "true" in any case, such as "yes",
				// turns it off.
				alertsEnabled = (device.getCfgProperty("enableAlerts") != null) ? Boolean.parseBoolean(device.getCfgProperty("enableAlerts")) : true;
				localizationEnabled = (device.getCfgProperty("enableLocalization") != null) ? Boolean.parseBoolean(device.getCfgProperty("enableLocalization")) : true;
				smsHistoryEnabled = (device.getCfgProperty("enableSMSHist") != null) ? Boolean.parseBoolean(device.getCfgProperty("enableSMSHist")) : true;
				callHistoryEnabled = (device.getCfgProperty("enableCallHist") != null) ? Boolean.parseBoolean(device.getCfgProperty("enableCallHist")) : true;
				alertOccurrencesEnabled = (device.getCfgProperty("enableAlertOccurrences") != null) ? Boolean.parseBoolean(device.getCfgProperty("enableAlertOccurrences")) : true;
			}
		}
		
		config = AppConfigProvider.getConfigForPackage(appContext);
		
		// The trial check comes first because isTrialExpired is only true for free accounts. For
		// example, a free account created at second 1000 with 7 trial days is expired once now
		// minus 1000 exceeds 604800, giving index 1.
		if(isTrialExpired())
			configIndex = 1;
		else if(isFreeAccount())
			configIndex = 0;
		else
			configIndex = 2;
	}

	/**
	 * Gathers what it can and returns early with a partly filled result: with no valid Google
	 * account email it holds only the phone number, and with no contact id it has no name or
	 * photos.
	 */
	public OwnerInfo getOwnerInfo2()
	{
		OwnerInfo ownerInfo = new OwnerInfo();
		// WE TRY THIS FIRST
		String phoneNumber = null;
		TelephonyManager tMgr = null;
		// Either READ_PHONE_STATE or READ_SMS is enough to get the TelephonyManager; with neither,
		// the phone number comes only from the profile fallback further down.
		if (PermissionHelper.hasPermission(appContext, Manifest.permission.READ_PHONE_STATE) || PermissionHelper.hasPermission(appContext, Manifest.permission.READ_SMS)) tMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null)
		{
			phoneNumber = tMgr.getLine1Number();
		}
		ownerInfo.phoneNumber = phoneNumber;

		AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType("com.google");
		String ownerEmail = null;
		// The first account whose name passes ApiUtils.isValidEmail wins; later accounts are
		// ignored.
		for (Account ownerAcc : accounts)
		{
			if (ApiUtils.isValidEmail(ownerAcc.name))
			{
				ownerEmail = ownerAcc.name;
				break;
			}
		}
		ownerInfo.email = ownerEmail;

		String contactId = null;
		if (ownerInfo.email == null) return ownerInfo;

		ContentResolver cr = appContext.getContentResolver();
		contactId = getContactId();
		ownerInfo.id = contactId;
		// The device profile id is tried first; TextUtils.isEmpty covers both null and "" results
		// before falling back to the email lookup.
		if (TextUtils.isEmpty(ownerInfo.id))
			ownerInfo.id = getContactId(ownerInfo.email);
		if (ownerInfo.id == null) return ownerInfo;

		fillOwnerName(cr, ownerInfo);

		// Each photo load is caught separately so a failure clears only that photo and the rest of
		// the profile is still returned.
		try
		{
			ownerInfo.picture = AppUtils.loadContactPhoto(cr, Long.valueOf(ownerInfo.id));
		}
		catch (Exception e)
		{
			ownerInfo.picture = null;
			Logger.error(getClass().getName(), "getOwnerInfo() ERROR: " + e.getMessage());
		}
		try
		{
			ownerInfo.bigPhoto = AppUtils.loadBigContactImage(cr, ownerInfo.id);

		}
		catch (Exception e)
		{
			ownerInfo.bigPhoto = null;
			Logger.error(getClass().getName(), "getOwnerInfo() ERROR: " + e.getMessage());
		}

		//GET PHONE IF WE DIDNT FIND IT ALREADY
		if (TextUtils.isEmpty(ownerInfo.phoneNumber)) ownerInfo.phoneNumber = getOwnerProfilePhone(cr);

		//YES, THEY CAN USE EMAIL AS FIRST OR LAST NAME
		if (ownerInfo.firstName != null)
			if (ownerInfo.firstName.contains("@")) ownerInfo.firstName = null;
		if (ownerInfo.lastName != null)
			if (ownerInfo.lastName.contains("@")) ownerInfo.lastName = null;

		return ownerInfo;
	}

	@SuppressLint("InlinedApi")
	private String getOwnerProfilePhone(ContentResolver cr)
	{
		String temp = null;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Logger.debug(getClass().getName(), "getOwnerProfilePhoneNumberByName() " + "android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH");
			return null;
		}
		else
		{
			Uri ownerUri = Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY);
			Logger.debug(getClass().getName(), "getOwnerProfilePhoneNumber() " + "uri == " + ownerUri.toString());
			Cursor phones = cr.query(ownerUri, null, "mimetype=?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);

			if (phones == null)
			{
				Logger.debug(getClass().getName(), "getOwnerProfilePhoneNumber() " + "phones == null");
				return null;
			}
			if (phones.getCount() == 0)
			{
				Logger.debug(getClass().getName(), "getOwnerProfilePhoneNumber() " + "phones.getCount() == 0: no results found");
				phones.close();
				return null;
			}
			// The loop stops at the first usable mobile row, closing the cursor before returning.
			while (phones.moveToNext())
			{
				int type = phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE));
				switch (type)
				{
					case CommonDataKinds.Phone.TYPE_MOBILE:
						String phoneNumber = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
						if (!TextUtils.isEmpty(phoneNumber))
						{
							temp = phoneNumber;
							phones.close();
							return temp;
						}
						break;

					case CommonDataKinds.Phone.TYPE_HOME:
					case CommonDataKinds.Phone.TYPE_WORK:
					case CommonDataKinds.Phone.TYPE_OTHER:
					case CommonDataKinds.Phone.TYPE_CUSTOM:
					case CommonDataKinds.Phone.TYPE_PAGER:
					default:
						break;
				}
			}
			phones.close();
			phones = null;
			return null;
		}

	}

	/**
	 * Finds the contact whose email data equals ownerEmail. Returns null when the query gives no
	 * cursor or no rows.
	 */
	private String getContactId(String ownerEmail)
	{
		String ownerId = "";
		ContentResolver cr = appContext.getContentResolver();
		String whereCond = CommonDataKinds.Email.DATA1 + " = ?";
		Cursor emailCur = cr.query(CommonDataKinds.Email.CONTENT_URI, null, whereCond, new String[] { ownerEmail }, null);

		if (emailCur == null)
		{
			Logger.error(getClass().getName(), "getOwnerContactId() emailCur == null");
			return null;
		}
		else
		{
			if (emailCur.getCount() == 0)
			{
				Logger.debug(getClass().getName(), "getOwnerContactId() emailCur.getCount() == 0: no results found");
				emailCur.close();
				return null;
			}
			else
			{
				emailCur.moveToFirst();
				// Every row overwrites ownerId, so with several matches the contact id of the last
				// row is returned.
				while (!emailCur.isAfterLast())
				{
					ownerId = emailCur.getString(emailCur.getColumnIndex(CommonDataKinds.Email.CONTACT_ID));
					emailCur.moveToNext();
				}
				emailCur.close();
				emailCur = null;
				return ownerId;
			}
		}

	}

	/**
	 * Reads the _ID of the first row of the user's profile contact, or null on older SDKs, a null
	 * cursor or an empty result.
	 */
	private String getContactId()
	{
		String userid = null;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Logger.debug(getClass().getName(), "getOwnerPhoneId() " + "android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH");
			return null;
		}
		else
		{
			String selection = Profile.IS_USER_PROFILE;

			String[] projection = { Profile._ID };
			ContentResolver cr = appContext.getContentResolver();
			Cursor idCur = cr.query(Profile.CONTENT_URI, projection, selection, null, null);

			if (idCur != null)
			{
				if (idCur.getCount() == 0)
				{
					Logger.debug(getClass().getName(), "getOwnerPhoneId() " + "cursor.getCount() == 0: no results found");
					idCur.close();
					return null;
				}
				else
				{
					idCur.moveToFirst();
					int columnIndex = idCur.getColumnIndex(Profile._ID);
					userid = idCur.getString(columnIndex);
					idCur.close();
					idCur = null;
					return userid;
				}
			}
			else
			{
				Logger.error(getClass().getName(), "getOwnerPhoneId() " + "cursor == null");
				return null;
			}
		}
	}

	/**
	 * Sets firstName and lastName from the contact's display name; owner.id must parse as a long
	 * for the query.
	 */
	private void fillOwnerName(ContentResolver cr, OwnerInfo owner)
	{
		if (owner.id == null) Logger.error(getClass().getName(), "id == null");

		Cursor contCursor = cr.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(owner.id)), null, null, null, null);

		if (contCursor == null)
		{
			Logger.error(getClass().getName(), "contCursor == null");
			return;
		}

		if (contCursor.getCount() == 0)
		{
			Logger.debug(getClass().getName(), "emailCur.getCount() == 0: no results found");
			contCursor.close();
			return;
		}

		String name = "";
		contCursor.moveToFirst();

		// Only the last row's display name is kept.
		while (!contCursor.isAfterLast())
		{
			name = contCursor.getString(contCursor.getColumnIndex(Contacts.DISPLAY_NAME));
			contCursor.moveToNext();
		}
		contCursor.close();
		contCursor = null;

		if (TextUtils.isEmpty(name)) return;
		// Splitting on single spaces makes the first token the first name and the last token the
		// last name: "X Y Z" gives first "X" and last "Z", while a one-word name sets only the
		// first name because the two tokens are equal.
		String nameParts[] = name.trim().split(" ");
		System.out.println(String.format("FirstName: %s : LastName: %s", nameParts[0], nameParts[nameParts.length - 1]));
		if (nameParts != null)
		{
			if (!TextUtils.isEmpty(nameParts[0])) owner.firstName = nameParts[0];
			if (!TextUtils.isEmpty(nameParts[nameParts.length - 1])) if (!owner.firstName.equalsIgnoreCase(nameParts[nameParts.length - 1])) owner.lastName = nameParts[nameParts.length - 1];
		}
	}

	/**
	 * True when the stored deviceId is null or empty.
	 */
	public static boolean hasNoDeviceId()
	{
		String mDeviceId = settings.getValue("deviceId");
		if (mDeviceId == null) return true;
		if (mDeviceId.equalsIgnoreCase("")) return true;
		return false;
	}

	/**
	 * Only a stored "true", in any case, counts as validated; missing, empty or other values give
	 * false.
	 */
	public static boolean isPhoneValidated()
	{
		String mphoneValidated = settings.getValue("phoneValidated");
		if (TextUtils.isEmpty(mphoneValidated)) return false;

		if (mphoneValidated.equalsIgnoreCase("false")) return false;
		if (mphoneValidated.equalsIgnoreCase("true")) return true;
		return false;

	}

	/**
	 * Treats the account as free unless the stored value is "no" in some case: null, "" and "yes"
	 * all return true.
	 */
	public static boolean isFreeAccount()
	{
		String mphoneValidated = settings.getValue("isFreeAccount");

		if (mphoneValidated == null) return true;

		if (mphoneValidated.equalsIgnoreCase("")) return true;
		return !mphoneValidated.equalsIgnoreCase("no");
	}

	/**
	 * Decided by the access rule "mustShowAdsInsideApp" for the stored context.
	 */
	public static boolean shouldShowAds()
	{
		return AccountAccessRules.isAccessAllowed("mustShowAdsInsideApp", appContext);
	}

	/**
	 * Seconds value from settings; a missing value yields 0, and a non-numeric one makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static int getAccountCreationTime()
	{
		String timex = settings.getValue("accountCTime");

		if (timex == null) return 0;
		return Integer.parseInt(timex);
	}

	/**
	 * Paid accounts never expire, and a missing creation time (0) counts as not expired. A missing
	 * trial day count is 0, so any elapsed time past creation expires the trial.
	 */
	public static boolean isTrialExpired()
	{
		if (!isFreeAccount()) return false;

		int accountCTime = getAccountCreationTime();

		String trialDaysX = settings.getValue("accountTrialDays");

		int trialDays = Integer.valueOf(trialDaysX == null ? "0" : trialDaysX);
		if (accountCTime == 0) return false;

		// Trial length in days is converted to seconds, for example 14 days to 1209600, and
		// compared with the seconds since creation.
		return ApiUtils.toUnixSeconds(Calendar.getInstance()) - accountCTime > trialDays * 24 * 60 * 60;
	}

	private static int ownerCheckCode = 91;
	private static int ownerCheckLimit = 2;

	private static boolean alertsEnabled = true;
	private static boolean localizationEnabled = true;

	private static boolean ownerCheckActive = true;
	private static boolean ownerCheckFlag = true;

	private static boolean callHistoryEnabled = true;
	private static boolean smsHistoryEnabled = true;
	private static boolean alertOccurrencesEnabled = true;
	
	private static PackageSettings config; 
	private static AppConfigProvider loader = new AppConfigProvider();
	// 0 = free account, 1 = free trial expired, 2 = paid account
	private static int configIndex = 0;
	
	/**
	 * A -1 in morningSlots at the current configIndex turns alerts off whatever the device flag
	 * says.
	 */
	public static boolean isAlertsEnabled()
	{
		if(config.morningSlots[configIndex] == -1)
			return false;
		
		return alertsEnabled;
	}

	
	/**
	 * Returns the flatAnnualAltSku value of the loaded package config; getYearlyProductId returns
	 * the same value.
	 */
	public static String getBaseUrl()
	{
		return config.flatAnnualAltSku;
	}
	
	public static String getApiUrl()
	{
		return config.monthlyNoTrialSku;
	}
	
	public static String getSupportUrl()
	{
		return config.premiumMonthlySku;
	}
	
	public static String getHelpUrl()
	{
		return config.annualNoTrialSku;
	}
	
	public static String getTermsUrl()
	{
		return config.flatAnnualSku;
	}

	/**
	 * Delegates to getHelpUrl, so it yields config.annualNoTrialSku.
	 */
	public static String getPopUpProductId()
	{
		return getHelpUrl();
	}

	public static String getYearlyProductId()
	{
		return getBaseUrl();
	}

	/**
	 * Exact inverse of isFreeAccount, so a missing or empty setting means not premium.
	 */
	public static boolean isPremium()
	{
		return !isFreeAccount();
	}
	
	/**
	 * Looks up the device stored under the saved deviceId and accepts user type "admin" or
	 * "parent" in any case; each missing step logs an error and returns false.
	 */
	public boolean isAccountAdmin()
	{
		if (settings == null)
		{
			Logger.error(getClass().getName(), "isThisUserZmAccountAdmin() - mSettings == null");
			return false;
		}

		String mDeviceId = settings.getValue("deviceId");
		if (mDeviceId == null)
		{
			Logger.error(getClass().getName(), "isThisUserZmAccountAdmin() - mDeviceId == null");
			return false;
		}

		Device mDevice = null;

		mDevice = DeviceManager.getStore(appContext).getByKey(mDeviceId);
		if (mDevice == null)
		{
			Logger.error(getClass().getName(), "isThisUserZmAccountAdmin() - mDevice == null");
			return false;
		}

		String mType = mDevice.getCfgProperty("deviceUserType");
		if (mType == null)
		{
			Logger.error(getClass().getName(), "isThisUserZmAccountAdmin() - mType == null");
			return false;
		}

		if (mType.equalsIgnoreCase("admin")) return true;
		if (mType.equalsIgnoreCase("parent")) return true;
		return false;
	}

	public static boolean isCallHistoryEnabled()
	{
		if (!callHistoryEnabled) return false;
		return true;
	}

	/**
	 * Available unless backoffSlots holds -1 at the current configIndex.
	 */
	public static boolean isFeatureAvailable() {
		
		return !(config.backoffSlots[configIndex] == -1);
	}

	public static boolean isSmsHistoryEnabled()
	{
		if (!smsHistoryEnabled) return false;
		return true;
	}

	/**
	 * Like isAlertsEnabled but gated by afternoonSlots, with the device flag consulted only when
	 * the slot is not -1.
	 */
	public static boolean isAlertOccurrencesEnabled()
	{
		if(config.afternoonSlots[configIndex] == -1)
			return false;
		
		return alertOccurrencesEnabled;
	}

	/**
	 * Inner class, so instances are tied to a DeviceAccountStatus; getOwnerInfo2 leaves fields
	 * null when a lookup finds nothing.
	 */
	public final class OwnerInfo
	{
		public String id = null;
		public Bitmap picture = null;
		public Bitmap bigPhoto = null;
		public String firstName = null;
		public String lastName = null;
		public String phoneNumber = null;
		public String email = null;
		public String groupName = null;
	}
}
