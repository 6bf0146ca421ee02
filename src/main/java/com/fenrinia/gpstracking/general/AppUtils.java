/*
 * Static helpers used by the app's screens and map: network and location-provider checks, contact
 * and phone lookups, geocoded address text, speed, battery, signal and time formatting, icon
 * choice and bitmap work. Most of the code builds map markers. createMarkerBitmap draws a device's
 * photo, or its initial on a white circle, onto a scaled marker image and caches that per device,
 * while buildLabeledMarker and createTimeMarker draw a time label and small status icons onto a
 * mutable copy. The icon bitmaps and slot offsets used for that are memoized in static maps, each
 * locked on itself, and clearBitmapCache empties the marker caches for one device or for all.
 * Several methods near the end simply delegate to earlier ones under another name.
 */
package com.fenrinia.gpstracking.general;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.dataAcquirer.activityRecognition.ZmActivityRecognitionIntent;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.ui.factory.ProfileOptions;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	/**
	 * Set once checkGooglePlayServices has passed, so later calls return true without querying
	 * Play services again for the life of the process.
	 */
	public static boolean googlePlayChecked = false;

	
	/**
	 * Marker caches keyed by device id, or "default" when no device is given. createMarkerBitmap
	 * writes the first two and clearBitmapCache empties all four. Callers get copies of marker
	 * entries, so the stored bitmaps never carry labels drawn later.
	 */
	static private HashMap<String, Bitmap> markerCache = new HashMap<String, Bitmap>();
	static private HashMap<String, Bitmap> labelledMarkerCache = new HashMap<String, Bitmap>();
	static private HashMap<String, Bitmap> avatarCache = new HashMap<String, Bitmap>();
	static private HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
	
	/**
	 * The scaled wifi icon, built on first use by createTimeMarker and then reused for every later
	 * marker.
	 */
	static private Bitmap wifiIcon = null;
	
	/**
	 * Scaled 21 dp status icons. speedIcons and batteryIcons are keyed by drawable resource id and
	 * signalIcons by the rounded strength step. Each map is also the lock for its own reads and
	 * writes.
	 */
	private static SparseArray<Bitmap> speedIcons = new SparseArray<Bitmap>();
	private static SparseArray<Bitmap> signalIcons = new SparseArray<Bitmap>();
	private static SparseArray<Bitmap> batteryIcons = new SparseArray<Bitmap>();

	/**
	 * Keyed by the activity name exactly as given, so names that differ only in case get separate
	 * entries.
	 */
	private static HashMap<String, Bitmap> activityIcons = new HashMap<String, Bitmap>();
	
	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);
	
	@TargetApi(21)
	  public static void applyStatusBarColor(Activity activity) {
	    // The colour only takes effect once the system-bar background flag is set and the
	    // translucent-status flag is cleared, so both flags are changed first. Below API 21
	    // nothing happens.
	    if (Build.VERSION.SDK_INT >= 21) {
	    	Window window = activity.getWindow();
		      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		      window.setStatusBarColor(ContextCompat.getColor(activity, R.color.base_color_dark));
	    }
	  }
	
	 public static String getNetworkType(Context context) {
	    	ConnectivityManager cm =
	    			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		
	    		// getActiveNetworkInfo gives null when there is no default network. That case,
	    		// like a network that is not yet connected, gives "noConn".
	    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    		String rt = "";
	    		
	    		if (activeNetwork != null && activeNetwork.isConnected()) {
	    				int type = activeNetwork.getType();
	    				switch (type) {
	    				case ConnectivityManager.TYPE_MOBILE: 
	    					rt = "mobile"; // 2g,3g,2G,3G,4g,4G
	    					break;
	    				case ConnectivityManager.TYPE_WIFI: 
	    					rt = "wifi";
	    					break;
	    				case ConnectivityManager.TYPE_ETHERNET: 
	    					rt = "ethernet";
	    					break;
	    				case 6: // ConnectivityManager.TYPE_WIMAX
	    					rt = "wiMax";
	    					break;
	    				default:
	    					rt = "other"; // Bluetooth (TYPE_BLUETOOTH), Dummy data connection (TYPE_DUMMY) and VPN (TYPE_VPN) interfaces
	    				}
	    		} else {
	    			rt = "noConn";
	    		}
	    		return rt;
	    	}
	 
	    	/**
			 * Check Internet Connection
			 */
	    	public static Boolean isNetworkAvailable(Context context) {
	    		ConnectivityManager cm =
	    				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    		// All three checks must pass: a network must exist, be connected and report itself
	    		// available. Any failure gives false.
	    		if (activeNetwork == null) {
	    			return false;
	    		} else if (!activeNetwork.isConnected()) {
	    			return false;
	    		} else if (!activeNetwork.isAvailable()) {
	    			return false;
	    		} else {
	    			return true;
	    		}
	    	}

	    	public static String formatPhoneNumber(String number, Context c) {
	    		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	    		// The region used for parsing is the country of the configuration locale, so a
	    		// number without an international prefix is read as a number of that country.
	    		Configuration configuration = c.getResources().getConfiguration();

	    		String countryCode = "";
	    		try {	    			
	    			PhoneNumber pNumber = phoneUtil.parse(number, configuration.locale.getCountry());
	    			// On success the number comes back in national format, even though the
	    			// variable is named countryCode. Any parse or format exception is logged and
	    			// the input is returned unchanged.
	    			countryCode = phoneUtil.format(pNumber, PhoneNumberFormat.NATIONAL);
	    		} catch (Exception e) {
	    			Logger.error(AppUtils.class.getName(), "NumberParseException was thrown: " + e.toString());
	    			return number;
	    		} 
	    		return countryCode;
	    	}
	    	
	    	/**
			 * Method to check the GooglePlay services, with the ability to show a
			 * dialog with instructions to Update/Download the Google Play.
			 */
	    	public static final boolean checkGooglePlayServices(Context context, Activity activity, boolean showDialog, Integer requestCode) {

	    		// Only SERVICE_VERSION_UPDATE_REQUIRED counts as failure here. It returns false,
	    		// optionally after showing the error dialog with requestCode, and leaves the flag
	    		// unset so the next call checks again. Any other result code sets the flag and
	    		// returns true.
	    		if (!googlePlayChecked) {
	    			int resultCode = GooglePlayServicesUtil
	    					.isGooglePlayServicesAvailable(context);
	    			if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
	    				if (showDialog) {
	    					Dialog dialog = GooglePlayServicesUtil
	    							.getErrorDialog(resultCode, activity,
	    									requestCode);
	    					dialog.show();
	    				}
	    				return false;
	    			}
	    			googlePlayChecked = true;
	    		}
	    		return true;
	    	}
	    	
	    	

			public static boolean isGpsEnabled(final Context context){
	    		LocationManager locationManager = (LocationManager) context.getSystemService(
	    				Context.LOCATION_SERVICE);

	    		// True only when the GPS provider is switched on in the location settings; this
	    		// does not show whether a fix is available.
	    		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){  
	    			return true; 
	    		} else {
	    			return false;
	    		}
	    	}
	    	
	    	public static boolean isNetworkProviderEnabled(final Context context) {
	    		LocationManager locationManager = (LocationManager) context.getSystemService(
	    				Context.LOCATION_SERVICE);

	    		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){  
	    			return true; 
	    		} else {
	    			return false;
	    		}
	    	}
	    	

	    	/**
			 * Default speed unit is Kilometer
			 * 
			 * @return 1-Kilometer/h, 2-Miles/h
			 */
	    	public static int getSpeedUnit() {
	    		// The unit follows the default locale's country, not the network or SIM. Only the
	    		// three listed countries get miles per hour.
	    		String currCountry = Locale.getDefault().getCountry();
	    		if (("US".equals(currCountry))) {
	    			return 2; // Miles/h
	    		} else if ("LR".equals(currCountry)) {
	    			// Liberia
	    			return 2; // Miles/h
	    		} else if ("MM".equals(currCountry)) {
	    			// Myanmar
	    			return 2; // Miles/h
	    		}
	    		return 1;
	    	}
	    	
	    	/**
			 * Formats a speed given in metres per second as km/h or mph,
			 * depending on the speed unit
			 */
	    	public static String formatSpeed(Float speedKMh){
	    		String speed = "0 mph";

	    		try {
	    			if (getSpeedUnit() == 1) {
	    				// The input is treated as metres per second: 3.6 converts it to km/h and
	    				// 2.237 to mph. For example, 10 m/s gives "36 km/h", or 22.37 rounded to
	    				// "22 mph". Null, zero and negative speeds keep the zero text of the unit
	    				// in use.
	    				if (speedKMh != null && !(speedKMh <= 0)) {
	    					speed = Math.round((speedKMh * 3.6f)) + " km/h";
	    				} else {
	    					speed = "0 km/h";
	    				}
	    			} else {
	    				if (speedKMh != null && !(speedKMh <= 0)) {
	    					speed = Math.round((speedKMh * 2.237f)) + " mph";
	    				}
	    			}
	    		} catch (Exception ex) {
	    			if (getSpeedUnit() == 1)
	    				speed = " 0 km/h";
	    			else
	    				speed = "0 mph";
	    		}
	    		return speed;
	    	}
	    	
	    	/**
	    	 * Uses the same conversion as formatSpeed but returns only the rounded number, so 10
	    	 * m/s gives "36" or "22". createSpeedMarker draws this on the speed icon.
	    	 */
	    	public static String formatSpeedNumber(Float speedKMh){
	    		if (getSpeedUnit() == 1) {
	    			return Math.round((speedKMh * 3.6f)) + "";
	    		} else {
	    			return Math.round((speedKMh * 2.237f)) + "";
	    		}	    			
	    	}
	    	
	    	/**
	    	 * Returns on the first case-insensitive match. Null entries in the array never match,
	    	 * and a null string or array gives false.
	    	 */
	    	public static boolean containsIgnoreCase(String str, String[] searchArray){
	    		if(str == null){
	    			return false;
	    		}

	    		if(searchArray == null){
	    			return false;
	    		}

	    		for(String search : searchArray){
	    			if(str.equalsIgnoreCase(search)){
	    				return true;
	    			}
	    		}

	    		return false;
	    	}
	    	
	    	public static String getAddress(Context context, Location loc) {
	    		String cityin = lookupAddress(context, loc);

	    		return cityin;
	    	}


	    	private static String lookupAddress(Context context, Location loc) {
	    		String address = context.getResources().getString(
	    				R.string.profile_addr_notfound);

	    		// A null location, a geocoder exception (which is only logged), no results, or a
	    		// result with all three parts empty all end in the profile_addr_notfound text.
	    		if (loc == null) {   
	    			return address;
	    		}

	    		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	    		List<Address> addresses = null;

	    		// Asks for at most one result. The geocoder may do a network lookup, so the
	    		// calling thread waits for it.
	    		try {
	    			addresses = geocoder.getFromLocation(loc.getLatitude(),
	    					loc.getLongitude(), 1);

	    		} catch (IOException e) {
	    			Logger.error(context.getClass().getName(), "getClass() - getAddress() - IOException");
	    		} catch (IllegalArgumentException e) {
	    			Logger.error(context.getClass().getName(),
	    					"getClass() - getAddress() - IllegalArgumentException");
	    		}

	    		if (addresses != null && addresses.size() > 0) {            
	    			Address a = addresses.get(0);
	    			address = "";
	    			if (a.getMaxAddressLineIndex() >= 0) {		                	
	    				address = a.getAddressLine(0);
	    			}
	    			if (!TextUtils.isEmpty(a.getLocality())) {
	    				if (!TextUtils.isEmpty(address))
	    					address += ", ";
	    				address += a.getLocality();
	    			}
	    			if (!TextUtils.isEmpty(a.getCountryName())) {
	    				if (!TextUtils.isEmpty(address))
	    					address += ", ";

	    				address += a.getCountryName();
	    			}
	    		}
	    		if (TextUtils.isEmpty(address)) {
	    			address = context.getResources().getString(
	    					R.string.profile_addr_notfound);
	    		}
	    		return address;
	    	}
	    	
	    	/**
			 * Check the Telephony feature in safe mode.
			 *
			 * @return Return true if device has Telephony feature.
			 */
			public static boolean hasTelephonyFeatureSafe(Context context) {
				if (context == null) {
					return false;
				}
				boolean hasFeature = false;
				// Any exception from the package manager is logged and treated as no telephony. A
				// null context also gives false, unlike hasTelephonyFeature, which calls the
				// package manager directly.
				try {
					hasFeature = context.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY);
				} catch (Exception e) {
					Logger.error("AppUtils",
							"Error to check the device has telephony feature.");
				}
				return hasFeature;
			}
	    	
	    	public static int getBatteryIcon(float bateryLevel, String batteryState)
	    	{
	    		int icon = R.drawable.user_profile_ic_battery_0;
	    		
	    		// There are four level bands: up to 25, up to 50, up to 75 and above 75, and
	    		// levels below zero fall in the first. Within a band, USB charging wins over the
	    		// other powered states. For example, 60 with "usbCharging" gives the usb_2 icon
	    		// and 60 with "charging" gives ac_2.
	    		if(bateryLevel <=25)
	    		{
	    			
	    			icon = R.drawable.user_profile_ic_battery_0;
	    			if(isUsbCharging(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_usb_0;
	    			else if(isPowered(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_ac_0;
	    			
	    		}
	    		else if(bateryLevel > 25 && bateryLevel <= 50)
	    		{
	    			icon = R.drawable.user_profile_ic_battery_1;
	    			if(isUsbCharging(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_usb_1;
	    			else if(isPowered(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_ac_1;
	    		}
	    		else if (bateryLevel > 50 && bateryLevel <=75)
	    		{
	    			icon = R.drawable.user_profile_ic_battery_2;
	    			if(isUsbCharging(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_usb_2;
	    			else if(isPowered(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_ac_2;
	    		}
	    		else if (bateryLevel > 75)
	    		{
	    			icon = R.drawable.user_profile_ic_battery_3;
	    			if(isUsbCharging(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_usb_3;
	    			else if(isPowered(batteryState))
	    				icon = R.drawable.user_profile_ic_battery_ac_3;
	    		}
	    		return icon;
	    	}
	    	
	    	private static boolean isUsbCharging(String batteryState) {
				if(batteryState == null) {
					return false;
				}
				
				if (batteryState.equalsIgnoreCase("usbCharging"))
					return true;
				
				return false;
			}

			/**
			 * Any non-null state other than "discharging" (ignoring case) counts as powered,
			 * including "usbCharging" and unknown values.
			 */
			private static boolean isPowered(String batteryState) {
				if(batteryState == null) {
					return false;
				}

				if (batteryState.equalsIgnoreCase("discharging"))
					return false;

				return true;
			}

	    	
	    	public static int dpToPx(int densityPixels, Context context) {
	    		// Converts with the display density and truncates. For example, 21 dp at density
	    		// 2.75 is 57.75, which becomes 57 px.
	    		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, densityPixels, context
	    				.getResources().getDisplayMetrics());
	    	}

	    	/**
	    	 * Whole calendar days from one day to another: both are taken at midnight and the gap is
	    	 * rounded, so a daylight-saving change does not shift it. The arguments are not changed.
	    	 */
	    	public static int daysBetween(Calendar from, Calendar to) {
	    		Calendar[] days = { (Calendar) from.clone(), (Calendar) to.clone() };
	    		for (Calendar c : days) {
	    			c.set(Calendar.HOUR_OF_DAY, 0);
	    			c.set(Calendar.MINUTE, 0);
	    			c.set(Calendar.SECOND, 0);
	    			c.set(Calendar.MILLISECOND, 0);
	    		}
	    		// Both calendars are moved to midnight first, so from 23:00 one day to 01:00 two
	    		// days later gives 2. A 23-hour daylight-saving day measures 0.958 of a day, which
	    		// rounds to 1.
	    		return (int) Math.round((days[1].getTimeInMillis() - days[0].getTimeInMillis()) / (double) (24 * 60 * 60 * 1000));
	    	}

	    	/**
	    	 * The last second (Unix seconds) before the local midnight that follows the given day, so
	    	 * days with 23 or 25 hours are covered exactly. The argument is not changed.
	    	 */
	    	public static int lastSecondOfDay(Calendar day) {
	    		// Adding a day keeps the time of day. The result is therefore the last second
	    		// before local midnight only when the argument is already at midnight; an argument
	    		// at 10:00 gives one second before 10:00 the next day.
	    		Calendar nextDay = (Calendar) day.clone();
	    		nextDay.add(Calendar.DAY_OF_MONTH, 1);
	    		return (int) (nextDay.getTimeInMillis() / 1000) - 1;
	    	}

	    	public static int pxToDp(int densityPixels, Context context) {
	    		float scale = context.getResources().getDisplayMetrics().density;
	    		// Adds 0.5 before truncating, so it rounds. For example, 100 px at density 2 gives
	    		// 100 / 2 + 0.5 = 50.5, which becomes 50.
	    		return (int) (densityPixels / scale + 0.5f);
	    	}
	    	
	    	/**
			 * Crop a [Bitmap] to a square by its shorter side
			 */
	    	public static Bitmap cropToSquare(Bitmap source) {
	    		final Bitmap result;

	    		// Takes the middle of the longer side. For example, 400 x 300 starts at x = 200 -
	    		// 150 = 50 and returns a 300 x 300 square. A square source keeps all its pixels.
	    		if (source.getWidth() >= source.getHeight()) {

	    			result = Bitmap.createBitmap(source, source.getWidth() / 2
	    					- source.getHeight() / 2, 0, source.getHeight(),
	    					source.getHeight());

	    		} else {

	    			result = Bitmap.createBitmap(source, 0, source.getHeight() / 2
	    					- source.getWidth() / 2, source.getWidth(), source.getWidth());

	    		}
	    		return result;
	    	}
	    	
	    	public static void clearBitmapCache(String deviceId)
	    	{
	    		// With a null id, every entry except "default" (matched ignoring case) is removed
	    		// from all four caches, which keeps the marker drawn for a missing device. With an
	    		// id, only that key is removed. Each cache is locked on its own, so another thread
	    		// may briefly see some caches cleared and others not.
	    		if(deviceId == null)
	    		{
	    			synchronized (AppUtils.markerCache) {
	    				// Removing through the iterator is what allows deletion while walking the
	    				// key set; calling remove on the map inside this loop would throw
	    				// ConcurrentModificationException.
	    				Iterator<String> keys = AppUtils.markerCache.keySet().iterator();
	    				while (keys.hasNext()) {
	    					String key = keys.next();
	    					if(key != null && !key.equalsIgnoreCase("default"))
	    					{
	    						keys.remove();
	    					}
	    				}
	    			}
	    			synchronized (AppUtils.labelledMarkerCache) {
	    				Iterator<String> keys = AppUtils.labelledMarkerCache.keySet().iterator();
	    				while (keys.hasNext()) {
	    					String key = keys.next();
	    					if(key != null && !key.equalsIgnoreCase("default"))
	    					{
	    						keys.remove();
	    					}
	    				}
	    			}
	    			synchronized (AppUtils.avatarCache) {
	    				Iterator<String> keys = AppUtils.avatarCache.keySet().iterator();
	    				while (keys.hasNext()) {
	    					String key = keys.next();
	    					if(key != null && !key.equalsIgnoreCase("default"))
	    					{
	    						keys.remove();
	    					}
	    				}
	    			}
	    			synchronized (AppUtils.photoCache) {
	    				Iterator<String> keys = AppUtils.photoCache.keySet().iterator();
	    				while (keys.hasNext()) {
	    					String key = keys.next();
	    					if(key != null && !key.equalsIgnoreCase("default"))
	    					{
	    						keys.remove();
	    					}
	    				}
	    			}
	    		}
	    		else
	    		{
	    			synchronized (AppUtils.markerCache) {
	    				if (AppUtils.markerCache.containsKey(deviceId)) {
	    					AppUtils.markerCache.remove(deviceId);
	    				}
	    			}
	    			synchronized (AppUtils.labelledMarkerCache) {
	    				if (AppUtils.labelledMarkerCache != null && 
	    					AppUtils.labelledMarkerCache.containsKey(deviceId)) {
	    					AppUtils.labelledMarkerCache.remove(deviceId);
	    				}
	    			}
	    			synchronized (AppUtils.avatarCache) {
	    				if (AppUtils.avatarCache.containsKey(deviceId)) {
	    					AppUtils.avatarCache.remove(deviceId);
	    				}
	    			}
	    			synchronized (AppUtils.photoCache) {
	    				if (AppUtils.photoCache != null && 
	    					AppUtils.photoCache.containsKey(deviceId)) {
	    					AppUtils.photoCache.remove(deviceId);
	    				}
	    			}
	    		}
	    	}
	    	
	    	private static Bitmap createSpeedMarker(Context context, float speed) {

	    		// The km/h value is truncated before the band checks. For example, 12 m/s is 43.2
	    		// km/h, becomes 43 and picks icon 1. The bands end at 40, 69 and 100, with the
	    		// fourth above 100.
	    		float speedKm = (int)(speed * 3.6);
	    		int speedIcon = R.drawable.marker_ic_speed_0;
	    		if(speedKm <= 40)
	            {
	    			speedIcon = R.drawable.marker_ic_speed_0;
	            }
	            else if (speedKm > 40 && speedKm <=69)
	            {
	            	speedIcon = R.drawable.marker_ic_speed_1;
	            }
	            else if (speedKm > 69 && speedKm <=100)
	            {
	            	speedIcon = R.drawable.marker_ic_speed_2;
	            }
	            else if (speedKm > 100)
	            {
	            	speedIcon = R.drawable.marker_ic_speed_3;
	            }
	    			
	           Bitmap.Config conf = Bitmap.Config.ARGB_8888;

	           int bitmapWidth = dpToPx(21, context); 
	           int bitmapHeight = dpToPx(21, context); 

	           Bitmap bmp = null;
	           // On a miss the cache gets a separate copy of the scaled icon; on a hit a mutable
	           // copy of the cached icon is used. Either way, the speed text drawn below lands on
	           // a bitmap that is not the cached one.
	           synchronized (speedIcons) {
	               
	        	   if(speedIcons.indexOfKey(speedIcon) >= 0)
	        	   {
	        		   bmp = speedIcons.get(speedIcon).copy(conf,true);
	        	   }
	        	   else
	        	   {
	        		   bmp = BitmapFactory.decodeResource(context.getResources(), speedIcon);
	        		   
	  	              // resize the bitmap according to your needs:
	  	              bmp = Bitmap.createScaledBitmap(bmp, bitmapWidth, bitmapHeight, true);
	  	              speedIcons.put(speedIcon, bmp.copy(conf,true));
	        	   }
	  	              
	  	              
			    }

	           // The label follows the user's unit (km/h or mph), while the icon band above is
	           // always chosen in km/h.
	           String lblSpeed = formatSpeedNumber(speed);

	           // The text is centred horizontally at 11 dp on the 21 dp icon, with its baseline at
	           // 18 dp.
	           int xCoord = dpToPx(11, context);
	           int yCoord = dpToPx(18, context);
	           
	           Canvas canvas = new Canvas(bmp);
	           Paint paint = new Paint();
	           paint.setColor(Color.WHITE);
	           paint.setTextAlign(Align.CENTER);
	           paint.setTextSize(dpToPx(8, context));
	           paint.setTypeface(Typeface.DEFAULT_BOLD);
	           canvas.drawText(lblSpeed, xCoord, yCoord, paint);
	          
	           synchronized (speedIcons) {
	        	   return bmp;   
	           }
	    	}
	    	

	    	private static Bitmap createSignalMarker(Context context, float signal) {
	    		// Rounds signal/20 to the nearest step, so 75 becomes 4.25 and then 4. A signal of
	    		// 90 or more gives 5, which uses the full icon and is cached under key 5.
	    		int sigStrength = (int) (signal / 20 + 0.5);
	    		int signalIcon = R.drawable.marker_ic_signal_0;

	    		switch (sigStrength) {
	    		case 0:
	    			signalIcon = R.drawable.marker_ic_signal_0;
	    			break;
	    		case 1:
	    			signalIcon = R.drawable.marker_ic_signal_1;
	    			break;
	    		case 2:
	    			signalIcon = R.drawable.marker_ic_signal_2;
	    			break;
	    		case 3:
	    			signalIcon = R.drawable.marker_ic_signal_3;
	    			break;
	    		case 5:
	    		case 4:
	    			signalIcon = R.drawable.marker_ic_signal_4;
	    			break;
	    		// Steps above 5, from a signal of 110 up, fall back to the empty icon and are
	    		// cached under their own step.
	    		default:
	    			signalIcon = R.drawable.marker_ic_signal_0;
	    			break;
	    		}

	    		Bitmap bmp = null;
	    		synchronized (signalIcons) {

	    			// On a hit the cached bitmap itself is returned, not a copy. Within this class
	    			// it is only drawn onto another canvas, never drawn on.
	    			if(signalIcons.indexOfKey(sigStrength) >= 0)
	    			{
	    				return signalIcons.get(sigStrength);
	    			}

	    			int bitmapWidth = dpToPx(21, context);
	    			int bitmapHeight = dpToPx(21, context);

	    			bmp = BitmapFactory.decodeResource(context.getResources(),
	    					signalIcon);

	    			// resize the bitmap according to your needs:
	    			bmp = Bitmap.createScaledBitmap(bmp, bitmapWidth, bitmapHeight,
	    					true);
	    			// The cache is keyed by strength step rather than by icon, so steps 4 and 5
	    			// are stored as two separate bitmaps of the same icon.
	    			signalIcons.put(sigStrength, bmp);

	    			return bmp;
	    		}
	    	}
	    	
	    	
			private static Bitmap createBatteryMarker(Context context,
					float batteryLevel, String batteryState) {
				boolean powered = false;
				boolean usbCon = false;

				// A null state counts as unpowered, and any other state except "discharging"
				// counts as powered. "usbCharging" also sets the USB flag, which is checked last,
				// so its icon replaces the AC one.
				if (batteryState != null) {
					if (!batteryState.equalsIgnoreCase("discharging")) {

						powered = true;
						if (batteryState.equalsIgnoreCase("usbCharging"))
							usbCon = true;
					} else {
						powered = false;
						usbCon = false;
					}
				} else {
					powered = false;
					usbCon = false;
				}

				int batteryIcon = R.drawable.marker_ic_battery_0;

				// These bands end at 25, 49 and 74, one lower than getBatteryIcon's 50 and 75. A
				// level of 50 therefore gets the third icon here but the second icon there.
				if (batteryLevel <= 25) {
					batteryIcon = R.drawable.marker_ic_battery_0;
					if (powered)
						batteryIcon = R.drawable.marker_ic_battery_0_ac;
					if (usbCon)
						batteryIcon = R.drawable.marker_ic_battery_0_usb;
				} else if (batteryLevel > 25 && batteryLevel <= 49) {
					batteryIcon = R.drawable.marker_ic_battery_1;
					if (powered)
						batteryIcon = R.drawable.marker_ic_battery_1_ac;
					if (usbCon)
						batteryIcon = R.drawable.marker_ic_battery_1_usb;
				} else if (batteryLevel > 49 && batteryLevel <= 74) {
					batteryIcon = R.drawable.marker_ic_battery_2;
					if (powered)
						batteryIcon = R.drawable.marker_ic_battery_2_ac;
					if (usbCon)
						batteryIcon = R.drawable.marker_ic_battery_2_usb;
				} else if (batteryLevel > 74) {
					batteryIcon = R.drawable.marker_ic_battery_3;
					if (powered)
						batteryIcon = R.drawable.marker_ic_battery_3_ac;
					if (usbCon)
						batteryIcon = R.drawable.marker_ic_battery_3_usb;
				}

				Bitmap bmp = null;

				synchronized (batteryIcons) {

					// Keyed by the chosen resource id, so each of the twelve combinations of four
					// levels and three power variants is decoded and scaled at most once. The
					// cached bitmap is returned directly.
					if(batteryIcons.indexOfKey(batteryIcon) >= 0)
					{
						return batteryIcons.get(batteryIcon);
					}
					int bitmapWidth = dpToPx(21, context);
					int bitmapHeight = dpToPx(21, context);

					bmp = BitmapFactory.decodeResource(context.getResources(),
							batteryIcon);

					// resize the bitmap according to your needs:
					bmp = Bitmap.createScaledBitmap(bmp, bitmapWidth,
							bitmapHeight, true);
					batteryIcons.put(batteryIcon, bmp);

					return bmp;
				}

			}
			
			private static Bitmap createActivityMarker(Context context,
					String activityName) {				
				// A null name gives null, and createTimeMarker then draws no activity icon.
				if (activityName == null) {
					return null;
				}
				
				Bitmap bmp = null;

				synchronized (activityIcons) {		
					
					if(activityIcons.containsKey(activityName)) {
						return activityIcons.get(activityName);
					}
					
					int activityIcon = -1;
					
					if (activityName.equalsIgnoreCase("in vehicle")) {
						activityIcon = R.drawable.marker_ic_car;
					} else if (activityName.equalsIgnoreCase("on bicycle")) {
						activityIcon = R.drawable.marker_ic_bike;
					} else if (activityName.equalsIgnoreCase("on foot") ||
							activityName.equalsIgnoreCase("running") ||
							activityName.equalsIgnoreCase("walking")) {
						activityIcon = R.drawable.marker_ic_walk;
					} 
					
					// Names without an icon return null and are not cached, so they go through the
					// name checks again on every call.
					if(activityIcon == -1) return null;
					
					int bitmapWidth = dpToPx(21, context);
					int bitmapHeight = dpToPx(21, context);

					bmp = BitmapFactory.decodeResource(context.getResources(),
							activityIcon);

					// resize the bitmap according to your needs:
					bmp = Bitmap.createScaledBitmap(bmp, bitmapWidth, bitmapHeight, true);
					activityIcons.put(activityName, bmp);

					return bmp;
				}

			}
	    	
	    	@SuppressWarnings("null")
			private static Bitmap createMarkerBitmap(Context context, Device device, boolean hasLabel, boolean hastime, boolean skipCache)
	    	{
	    		// The "default" key is used only when device is null; otherwise the device id is
	    		// the key. The plain and labelled styles are cached in separate maps under that
	    		// key.
	    		String cacheKey = "default";
	    		
	    		if(device != null)
	    		{
	    			cacheKey = device.getDeviceId();
	    		}
	    		
	    		// skipCache skips only the read: a freshly drawn marker is always stored at the
	    		// end. A cache hit returns a mutable ARGB_8888 copy, so callers can draw labels on
	    		// it without changing the stored bitmap.
	    		if(!skipCache)
	    		{
	    			if(hasLabel) 
		    		{
	    				synchronized (labelledMarkerCache) {
	    					if(labelledMarkerCache.containsKey(cacheKey))
		    		    	{
			    				//copy and return cached version is object has been cached
			    				Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
			    				Bitmap bmpCopy = labelledMarkerCache.get(cacheKey).copy(conf,true);
			    				return bmpCopy;	    							    		    			
		    		    	}	
						}
		    			
		    		}
		    		else
		    		{		    		
		    			synchronized (markerCache) {
	    					if(markerCache.containsKey(cacheKey))
		    		    	{
		    					//copy and return cached version is object has been cached
				    			Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
				    			Bitmap bmpCopy = markerCache.get(cacheKey).copy(conf,true);
				    			return bmpCopy;
		    		    	}
						}
		    			
		    		}	
	    		}
	    		
	    		// The layout is in dp on a 200 x 181 canvas. The photo is scaled to 54 x 54 at
	    		// (70, 102). Without a photo, a white circle of radius 25 is drawn centred at (96,
	    		// 130), and the name's first character is drawn over it.
	    		int markerWidth = dpToPx(200, context);
				int markerHeight = dpToPx(181, context);
				int avatarWidthPx = dpToPx(54, context);
				int avatarHeightPx = dpToPx(54, context);
				
				int avatarOffsetX = dpToPx(70, context);
				int avatarOffsetY = dpToPx(102, context);
				
				int labelWidthPx = dpToPx(85, context);
				int labelHeightPx = dpToPx(138, context);
				
				int profileDefaultOffsetX = dpToPx(96, context);
				int profileDefaultOffsetY = dpToPx(130, context);
				
				int defaultProfileRadius = dpToPx(25, context);
				
				Bitmap profilePhoto = null;
				
				if(device != null)
	    		{
					profilePhoto = device.getAvatar(context);
	    		}						
				
				Bitmap resizedBitmap = null;
				
					Bitmap marker = BitmapFactory.decodeResource(context.getResources(), 
							R.drawable.marker);  
		   		       
					resizedBitmap = Bitmap.createScaledBitmap(marker, markerWidth, markerHeight, true);				

				// The scaled marker image is drawn onto a fresh ARGB_8888 bitmap, so the result is
				// mutable and the later steps can paint on it.
				Bitmap workingBitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);			
		        Canvas canvas = new Canvas(workingBitmap);
		      
		        canvas.drawBitmap(resizedBitmap, 0, 0, null);
		        
		        if(profilePhoto != null)
		        {	
					Bitmap resizedPhoto = Bitmap.createScaledBitmap(profilePhoto, avatarWidthPx, avatarHeightPx, true);
					canvas.drawBitmap(resizedPhoto, avatarOffsetX, avatarOffsetY, null);
				}
		        else
		        {		        	
		        	Paint paint = new Paint(); 
		        	paint.setColor(ContextCompat.getColor(context, R.color.white));
		        	paint.setStyle(Style.FILL_AND_STROKE);
		 	        paint.setStrokeWidth(5);
		 	       
		 	        canvas.drawCircle(profileDefaultOffsetX, profileDefaultOffsetY, defaultProfileRadius, paint);
		 	        
		 	        // The 1 dp offset nudges the letter left and down from the centre of the
		 	        // avatar square.
		 	        int offset = dpToPx(1, context);

					String devicefirstname = device != null && device.getName() != null ? device.getName() : "";
					
					 // define the text to draw
			        
			        Paint paint1 = new Paint();
			        Rect bounds = new Rect();

			        paint1.setTextSize(dpToPx(24, context)); 
			        paint1.setTextAlign(Align.CENTER);
			        paint1.setColor(ContextCompat.getColor(context, R.color.base_color_primary));        

				try {	 
					// The baseline sits half the glyph height below the avatar centre, so the
					// letter is centred vertically. At density 2 this gives x = 140 - 2 + 54 = 192
					// and y = 204 + 2 + 54 = 260 plus half the glyph, which matches the circle
					// centre (96, 130) dp = (192, 260) px.
					paint1.getTextBounds(devicefirstname.substring(0, 1), 0, 1, bounds);				
					canvas.drawText(devicefirstname.substring(0, 1), avatarOffsetX - offset + avatarWidthPx / 2, 
							avatarOffsetY + offset + avatarHeightPx / 2 + (bounds.bottom - bounds.top) / 2, paint1);
				} catch (StringIndexOutOfBoundsException e) {
					// no first name: draw a "D" placeholder instead
					paint1.getTextBounds("D", 0, 1, bounds);				
					canvas.drawText("D", avatarOffsetX - offset + avatarWidthPx / 2, 
							avatarOffsetY + offset + avatarHeightPx / 2 + (bounds.bottom - bounds.top) / 2, paint1);
				}
		        }

				

		        // The bitmap stored here is the one just drawn. The caller gets a copy, so labels
		        // drawn on it later never reach the cache.
		        if(hasLabel)
		        {
		        	synchronized (labelledMarkerCache) {
		        		labelledMarkerCache.put(cacheKey, workingBitmap);
					}
		        }
		        else
		        {
		        	synchronized (markerCache) {
		        		 markerCache.put(cacheKey, workingBitmap);
					}	        	
		        }

		        //copy the marker to ensure mutable
		        Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		        Bitmap bmpCopy = workingBitmap.copy(conf,true);
	    		return bmpCopy;
	    	}
	    	
	    	//marker offsets for marker icon
	    	final static int[] markerOffsetX = { 125, 147, 100, 80, 70, 72, 80 };
			/**
			 * These are seven icon slots in dp, indexed by how many icons have already been placed
			 * on the marker. getMarkerOffsets converts them to pixels; the values in markerOffsetX
			 * end up as the top coordinate and those in markerOffsetY as the left.
			 */
			final static int[] markerOffsetY = { 137, 130, 132, 117, 97, 72, 52 };
			
			/**
			 * Pixel values per slot are computed on first use with the context passed at that time
			 * and reused afterwards, so they assume the display density does not change while the
			 * process runs.
			 */
			static SparseIntArray offsetXCache = new SparseIntArray();
			static SparseIntArray offsetYCache = new SparseIntArray();

	    	// offsets[0] is drawn as the top, offsets[1] as the left position
	    	@SuppressWarnings("null")
			private static int[] getMarkerOffsets(int iconIndex, Context context)
	    	{
	    		int index = iconIndex;
	    		int[] offsets = { 0, 0 };

	    		// Slots above 6 get (0, 0), the marker's top-left corner. createTimeMarker uses at
	    		// most slots 0 to 4.
	    		if (index > 6) {
	    			return offsets;
	    		}
	    		synchronized (offsetXCache) {

	    			if (offsetXCache.indexOfKey(index) < 0) {
	    				offsetXCache
	    						.put(index, dpToPx(markerOffsetX[index], context));
	    			}
	    			offsets[0] = offsetXCache.get(index);
	    		}

	    		synchronized (offsetYCache) {
	    			if (offsetYCache.indexOfKey(index) < 0) {
	    				offsetYCache
	    						.put(index, dpToPx(markerOffsetY[index], context));
	    			}
	    			offsets[1] = offsetYCache.get(index);
	    		}

	    		return offsets;
	    	}
	    	
	    	
	    	
	    	public static Bitmap getMarkerBitmap(Context context, Device device)
	    	{
	    		// skipCache is true, so each call draws a new plain marker, which also replaces
	    		// the cached one for that device.
	    		return createMarkerBitmap(context, device, false, false, true);
	    	}
	    	
	    	
	    	private static Bitmap buildLabeledMarker(Context context, Device device,
					String lastSeenTime, boolean skipCache) {
				boolean hasLabel = false;

				// A null time means no label: the plain marker cache is used and nothing is drawn
				// on top.
				if (lastSeenTime != null) {
					hasLabel = true;
				}

				Bitmap workingBitmap = createMarkerBitmap(context, device,
						hasLabel, false, skipCache);

				if (hasLabel) {
					// The time is centred at 96 dp, the horizontal centre of the avatar, with its
					// baseline at 166 dp, below the avatar.
					int profileDefaultOffsetX = dpToPx(96, context);
					int profileDefaultOffsetY = dpToPx(166, context);

					Canvas canvas = new Canvas(workingBitmap);

					Paint paint1 = new Paint();
					paint1.setColor(Color.WHITE);
					paint1.setTextAlign(Align.CENTER);
					paint1.setTextSize(dpToPx(8, context));
					paint1.setTypeface(Typeface.DEFAULT_BOLD);

					canvas.drawText(lastSeenTime, profileDefaultOffsetX,
							profileDefaultOffsetY, paint1);
				}

				return workingBitmap;
			}

	    	public static Bitmap getLabeledMarker(Context context, Device device, String lastSeenTime)
	    	{
	    		// Passes skipCache false, so a cached base marker for the device is reused when
	    		// present.
	    		return buildLabeledMarker(context, device, lastSeenTime, false);
	    	}
	    	
	    	public static Bitmap getLabeledMarkerCached(Context context, Device device, String lastSeenTime)
	    	{
	    		// Passes skipCache true, so the base marker is redrawn on every call and stored
	    		// again, as getMarkerBitmap does.
	    		return buildLabeledMarker(context, device, lastSeenTime, true);
	    	}
	    	
	    	
	    	public static String removeSubstring(String src, String subStr) {
	    		// Removes every occurrence, not just the first.
	    		return src.replace(subStr, "");
	    	}

	    	public static Bitmap toRoundedBitmap(Bitmap source) {
	    		if (source == null) {
	    			return null;
	    		}
	    		
	    		int targetWidth = source.getWidth();

	    		// The corner radius equals the width, which for the squares produced by
	    		// cropToSquare is at least half of each side.
	    		float radius = targetWidth;
	    		Bitmap targetBitmap = Bitmap.createBitmap(source.getWidth(),
	    				source.getHeight(), Bitmap.Config.ARGB_8888);
	    		Canvas canvas = new Canvas(targetBitmap);
	    		Paint paint = new Paint();
	    		Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
	    		RectF rectF = new RectF(rect);

	    		paint.setAntiAlias(true);
	    		// The transparent fill, then the opaque rounded shape, then SRC_IN mode together
	    		// keep source pixels only where the shape was drawn; everything outside stays
	    		// transparent. The grey colour matters only for its alpha.
	    		canvas.drawARGB(0, 0, 0, 0);
	    		paint.setColor(0xff424242);

	    		canvas.drawRoundRect(rectF, radius, radius, paint);

	    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    		canvas.drawBitmap(source, rect, rect, paint);
	    		
	    		return targetBitmap;
	    	}
	    	
	    	
	    	public static Date epochSecondsToDate(int epochSeconds) {
	    		Date date = new Date();
	    		// The cast to long comes before the multiply, because an int times 1000 overflows
	    		// for any value above about 2.1 million seconds, which is under 25 days after the
	    		// epoch.
	    		date.setTime(((long)epochSeconds)*1000);
	    		return date;
	    	}
	    	
	    	public static long currentTimeMillis() {
	    		// Reads the same wall clock as System.currentTimeMillis, through a new Calendar.
	    		return Calendar.getInstance().getTimeInMillis();
	    	}
	    	
	    	public static int millisToSeconds(long timeMillis) {
	    		// Integer division drops the milliseconds, so 1999 ms gives 1.
	    		return (int)(timeMillis / 1000);
	    	}
	    	
	    	
	    	@SuppressLint("NewApi")
			public static int[] getScreenSize(Context c) {
	    		Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();	    
	    		int width = 0;
	    		int height = 0;
	    		// Display.getSize is used from API 13; older versions read the deprecated width
	    		// and height. The result is {width, height} of the default display in pixels.
	    		if (Build.VERSION.SDK_INT < 13) {
	    			
	        		width = d.getWidth();
	        		height = d.getHeight();
	    		} else {
	    			Point ps = new Point();
			    	d.getSize(ps);
			    	width = ps.x;
			    	height = ps.y;
	    		}
	    		return new int[]{width, height};
	    	}
	    	
	    	public static Boolean hasTelephonyFeature(Context context) {
	    		// Unlike hasTelephonyFeatureSafe, this lets a null context or a package-manager
	    		// exception reach the caller.
	    		if (context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_TELEPHONY)) {
	    			return true;
	    		} else
					return false;
	    	}
	    	/**
	    	 Orientation tag meanings:
	    	 =========================
	    	 1 = Horizontal (normal)
	    	 2 = Mirror horizontal
	    	 3 = Rotate 180
	    	 4 = Mirror vertical
	    	 5 = Mirror horizontal and rotate 270 CW
	    	 6 = Rotate 90 CW
	    	 7 = Mirror horizontal and rotate 90 CW
	    	 8 = Rotate 270 CW
	    	 */
	    	public static int getExifRotation(ExifInterface exif) {
	    		if (exif != null) {
	    			int orientation = exif.getAttributeInt(
	    					ExifInterface.TAG_ORIENTATION, 1);
	    			// Only the pure rotations and transpose map to degrees, and transpose gives
	    			// 270 with its mirroring ignored. Normal, mirrored-only and other
	    			// orientations, a missing tag (read as 1) and a null exif all give -1 rather
	    			// than 0, so callers must test for -1.
	    			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	    				return 180;
	    			}
	    			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	    				return 270;
	    			}
	    			if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
	    				return 270;
	    			}
	    			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	    				return 90;
	    			}
	    		}
	    		return -1;
	    	}
	    	
	    	/**
			 * Hides software keyboard
			 * 
			 */
			public static void hideKeyboard(Context ctx, IBinder windowToken) {
				// A null context or token does nothing. Flags 0 applies no restricting condition
				// to the hide request.
				if (ctx != null && windowToken != null) {
					InputMethodManager inputManager = (InputMethodManager) ctx
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(windowToken, 0);
				}
			}
	    	
	    	/**
			 * This method force hide the keyboard on <u>every</u> entry of said
			 * activity.
			 */
			public static void hideKeyboardForActivity(Activity iactivity) {
				if (iactivity == null) {
					Logger.error(AppUtils.class.getName(),
							"hideKeyboardThroughActivity() activity == null");
					return;
				}
				Logger.debug(AppUtils.class.getName(),
						"hideKeyboardThroughActivity() LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN");
				// The mode is stored on the activity's window, so it applies to that window until
				// something changes it.
				iactivity
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

			public static Intent createActivityRecognitionIntent(Context context) {
				// The intent targets ZmActivityRecognitionIntent inside this app; sending or
				// wrapping it is left to the caller.
				return new Intent(context, ZmActivityRecognitionIntent.class);
			}
			
			@SuppressLint("DefaultLocale")
			public static String formatTwoDigits(Integer value)
			{
				// Pads to two digits with zeros, so 7 gives "07" and 123 stays "123". The default
				// locale is used for formatting.
				String pattern = "%02" + "d";
				return String.format(pattern, value);
			}
			
			
			public static boolean hasJsonKey(JSONArray jsonArray, String key)
			{
				if(key == null)
				{
					return false;
				}
				try{
				// Every element up to a match must be a JSON object. A non-object element throws
				// JSONException, which gives false even if a later element has the key.
				int length = jsonArray.length();
				for (int index = 0; index < length; index++) {
					JSONObject obj = jsonArray.getJSONObject(index);
					// opt returns null for a missing key, so later elements are still checked.
					// An empty array gives false.
					Object item = obj.opt(key);
					
					if(item != null)
					{
						return true;
					}
				}
				}catch(JSONException ex)
				{
					return false;
				}
				return false;
			}
			
			public static Integer getContactIdByPhone(Context con, String number) {
				// PhoneLookup matches the number against stored contact numbers. Only the first
				// row's _ID is read, and no row or a null cursor gives null.
				Cursor cursor = con.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number)), new String[] {
						Contacts._ID, Contacts.DISPLAY_NAME,
						Contacts.PHOTO_URI
				}, null, null, null);
				Integer contactId = null;
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						contactId = cursor.getInt(cursor
								.getColumnIndexOrThrow(Contacts._ID));
					}
					cursor.close();
				}
				return contactId;
			}
			
			public static SparseArray<SparseArray<String>> getContactPhoneNumbers(Context con) {
				String[] PROJECTION = { CommonDataKinds.Phone.CONTACT_ID,
						CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.NUMBER };
				String SELECTION = null;
				String[] SELECTION_ARGS = null;
				String ORDER = null;
				Cursor cursor = con.getContentResolver().query(
						CommonDataKinds.Phone.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, ORDER);

				// The result maps contact id to a map of phone type to number. A contact with two
				// numbers of the same type keeps only the last one read.
				SparseArray<SparseArray<String>> emailsByContact = new SparseArray<SparseArray<String>>();
				if (cursor != null && cursor.getCount() > 0) {
					try {
						while (cursor.moveToNext()) {
							int id = cursor.getInt(cursor
									.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
							SparseArray<String> phones = new SparseArray<String>();
							// Reusing the contact's existing inner map lets several rows add to
							// it; the put below then stores that same map again.
							if (emailsByContact.get(id) != null) {
								phones = emailsByContact.get(id);
							}
							phones.put(cursor.getInt(cursor
									.getColumnIndex(CommonDataKinds.Phone.TYPE)), cursor
									.getString(cursor
											.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
							emailsByContact.put(id, phones);
						}
					} catch (Exception e) {
						// An exception while reading is logged and the map filled so far is
						// returned. The cursor is closed on every path.
						Logger.error(AppUtils.class.getName(), "getEmailByContactId() - error to load cursor.");
					}
					finally {
						if(cursor!=null)
							cursor.close();
					}
				} else if (cursor != null) {
					cursor.close();
				}
				return emailsByContact;
			}
			
			@SuppressLint("InlinedApi")
			public static Bitmap loadBigContactImage(ContentResolver cr, String contactID) {
				// Below API 14 the display-photo path is not used, and the thumbnail loader serves
				// instead. contactID must parse as a long, or NumberFormatException reaches the
				// caller.
				if (Build.VERSION.SDK_INT < 14) {
					return loadContactPhoto(cr, Long.valueOf(contactID));
				}
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(contactID));
				uri = Uri.withAppendedPath(uri,
						ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
				
				InputStream input = null;
				try {
					// For a contact without a large photo, opening fails with a
					// FileNotFoundException, which is an IOException. It is logged and leads to a
					// null result.
					input = cr.openAssetFileDescriptor(uri, "r").createInputStream();
				} catch (IOException e) {
					Logger.error(AppUtils.class.getClass().getName(), "getBigContactImage() - Error open inputStream");
					input = null;
				}
					
				Bitmap retimg = null;
				if (input != null) {
					try {
						retimg = BitmapFactory.decodeStream(input);
						Logger.debug(AppUtils.class.getClass().getName(),
								"getBigContactImage() - Bitmap loaded.");
					} catch (Exception e) {
						Logger.error(AppUtils.class.getClass().getName(), 
								"getBigContactImage() - Could not read contact image data.");
					}
					finally
					{
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}else{
					Logger.debug(AppUtils.class.getClass().getName(),
							"getBigContactImage() - Bitmap NOT loaded: ");
				}
				return retimg;
			}
			
			
			public static Bitmap loadContactPhoto(ContentResolver cr, long id) {

				// openContactPhotoInputStream gives the contact's thumbnail stream, or null when
				// there is none, which gives null here. A failure while closing is only logged.
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
				if (input == null) {
					return null;
				}
				Bitmap b = BitmapFactory.decodeStream(input);
				try {
					input.close();
				} catch (Exception e) {
					Logger.error(AppUtils.class.getName(), "loadContactPhoto(): " + e.getMessage());
				}
				return b;
			}


			public static String formatDateTime(int lastLocationDateTime, boolean includeTime) {
				String strDateTime = "";
				// Produces the default locale's short date, a space, then its short time.
				Date rDate = new Date(ApiUtils.secondsToMillis(lastLocationDateTime));
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
				strDateTime = dateFormat.format(rDate);
				
				DateFormat tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				strDateTime += " " + tFormat.format(rDate); 
				
				return strDateTime;
			
			}
			
			
			public static String formatFutureInterval(int futureDateTime, Context context) {
				String result = null;
				
				// Seconds from now to the target, negative for a past time. The day count rounds
				// up, so 90000 s is 1.04 days and becomes 2.
				int futureSeconds = futureDateTime - ApiUtils.toUnixSeconds(Calendar.getInstance());
				int daysToEnd = (int) Math.ceil(futureSeconds / 86400.0); 
				Calendar targetDate = Calendar.getInstance();
				targetDate.setTimeInMillis(ApiUtils.secondsToMillis(futureDateTime));
				Calendar now = Calendar.getInstance();
				
				
				
				Date endDate = new Date(ApiUtils.secondsToMillis(futureDateTime));
				
				if(now.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR) && 
						now.get(Calendar.MONTH) == targetDate.get(Calendar.MONTH) &&
						now.get(Calendar.DAY_OF_MONTH) == targetDate.get(Calendar.DAY_OF_MONTH)) {
					// On the same calendar day: under a minute, including past times, reads as
					// starting now; under two minutes reads as one minute; under an hour gives
					// whole minutes (1500 s gives 25); under two hours reads as one hour; anything
					// longer gives whole hours (18000 s gives 5).
					if(futureSeconds < 60) {
						result = context.getString(R.string.interval_future_starts_now);
					} else if (futureSeconds < 120) {
						result = context.getString(R.string.interval_future_in_one_minute);
					} else if (futureSeconds < 3600) {
						result = context.getString(R.string.interval_future_in_some_minutes).replace("|minutes|", 
								String.format("%d", futureSeconds/60));
					} else if (futureSeconds < 7200) {
						result = context.getString(R.string.interval_future_in_one_hour);
					} else if (futureSeconds < 86400) {
						result = context.getString(R.string.interval_future_in_some_hours).replace("|hours|", 
								String.format("%d", futureSeconds/3600));
					}
					
				} else if(now.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR) &&
						now.get(Calendar.MONTH) == targetDate.get(Calendar.MONTH) && 
						now.get(Calendar.DAY_OF_MONTH) + 1 == targetDate.get(Calendar.DAY_OF_MONTH)) {
					
					DateFormat tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					String time = tFormat.format(endDate);
					// A target on the next day of the month, in the same month and year, gives the
					// tomorrow text.
					result = context.getString(R.string.interval_future_tomorrow);
					
				} else if(daysToEnd > 0 && daysToEnd <= 31) {
					// Other targets up to 31 days ahead use the rounded-up count, so a target 3
					// days and 2 hours away gives 4.
					result = context.getString(R.string.interval_future_in_some_days)
							.replace("|days|", String.valueOf(daysToEnd));
				} else if(daysToEnd > 31 || daysToEnd <= 0) {
					
					DateFormat dFormat = DateFormat.getDateInstance(DateFormat.SHORT);
					String date = dFormat.format(endDate);
					
					DateFormat tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
					String time = tFormat.format(endDate);
					
					// Beyond 31 days, or for an earlier day, only the short date is returned.
					result = date;
				}
				
				return result;
			}
			
			public static String padTwoDigits(int value)
			{
				// 7 gives "07" and 12 gives "12"; values of 100 or more are returned in full.
				if(value == 0)
				{
					return "00";
				}
				else if (value / 10 == 0)
				{
					return "0" + String.valueOf(value);
				}
				else
				{
					return String.valueOf(value);
				}
			}
			
			public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config config){
		        // First decode with inJustDecodeBounds=true to check dimensions
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        // The first decode only fills outWidth and outHeight without allocating pixels.
		        // The second decode uses the computed sample size. A null config means ARGB_8888.
		        options.inJustDecodeBounds = true;
		        options.inPurgeable = true;
		        BitmapFactory.decodeResource(res, resId, options);

		        // Calculate inSampleSize
		        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        options.inPreferredConfig = config == null ? Bitmap.Config.ARGB_8888 : config;
		        
		        options.inDither = true;
		        options.inPurgeable = true;
		        return BitmapFactory.decodeResource(res, resId,
		                options);
		    }
			
			private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		        // Raw height and width of image
		        final int height = options.outHeight;
		        final int width = options.outWidth;
		        int inSampleSize = 1;

		        // inSampleSize doubles while both halved dimensions still exceed the request, so
		        // the result is a power of two and the decode never falls below the requested
		        // size. For 2000 x 1000 with a request of 200 x 100, the halves 1000 x 500 pass at
		        // 1, 2 and 4 but fail at 8 (125 < 200). That returns 8, which decodes to 250 x
		        // 125.
		        if(height > reqHeight || width > reqWidth){
		            final int halfHeight = height / 2;
		            final int halfWidth = width / 2;

		            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
		                inSampleSize *= 2;
		            }
		        }

		        return inSampleSize;
		    }
			
			// derives one check digit from the given digits
			private static String checksumDigit(String barcode) {
				// For each character read, takes the sine of an even digit or the cosine of an odd
				// one, made positive, with a zero result replaced by a fixed value. The character
				// at index 3 of its decimal text is kept. The kept digits are summed, a zero sum
				// becomes 13, the sum is multiplied by 73 and the second character of the product
				// is returned, so 13 x 73 = 949 gives "4". A sum of at least 13 gives a product
				// with at least three characters. A non-digit character throws
				// NumberFormatException.
				String[] chars = barcode.split("");
				String rt = "0";
				List<Integer> digit = new ArrayList<Integer>();
				if (chars != null && chars.length > 0) {
					for (int y = 1; y < chars.length; y++) {
						if (chars[y] != null) {
							Integer num = Integer.valueOf(chars[y]);
							Double calc = 0.0D;
							if (num % 2 == 0) {
								calc = Math.sin(num);
							} else {
								calc = Math.cos(num);
							}
							if (calc == 0) {
								calc = 0.732156206639D;
							}
							if (calc < 0) {
								calc = -1.0D * calc;
							}
							digit.add(Integer.valueOf(String.valueOf(calc).substring(3, 4)));
						}
					}
					Integer total = 0;
					for (Integer i : digit) {
						total+=i;
					}
					if (total == 0) {
						total = 13;
					}
					total = total * 73;
					
					rt = String.valueOf(total).substring(1, 2);
				}
				return rt;
			}
			
			public static String buildCode(String txt) {
		    	
		    	// The number in txt is shifted by a constant, and the last digit of the result
		    	// picks one of these ten rows. Every digit is replaced by the row entry at its own
		    	// value, the last position is set back to the picking digit, and checksumDigit
		    	// appends one more digit. A txt that is not an integer throws
		    	// NumberFormatException.
		    	SparseArray<Integer[]> dcodes = new SparseArray<Integer[]>();
		    	Integer[] codes0 = {3, 9, 5, 6, 2, 0, 1, 7, 4, 8};
		    	dcodes.put(0, codes0);
		    	Integer[] codes1 = {4, 0, 8, 9, 5, 2, 7, 1, 6, 3};
		    	dcodes.put(1, codes1);
		    	Integer[] codes2 = {8, 5, 1, 6, 9, 0, 3, 2, 7, 4};
		    	dcodes.put(2, codes2);
		    	Integer[] codes3 = {5, 7, 2, 6, 3, 9, 1, 4, 0, 8};
		    	dcodes.put(3, codes3);
		    	Integer[] codes4 = {1, 2, 5, 3, 8, 7, 9, 6, 0, 4};
		    	dcodes.put(4, codes4);
		    	Integer[] codes5 = {2, 4, 1, 0, 8, 5, 9, 7, 3, 6};
		    	dcodes.put(5, codes5);
		    	Integer[] codes6 = {8, 1, 2, 5, 4, 6, 7, 9, 3, 0};
		    	dcodes.put(6, codes6);
		    	Integer[] codes7 = {5, 6, 0, 4, 1, 3, 2, 7, 8, 9};
		    	dcodes.put(7, codes7);
		    	Integer[] codes8 = {8, 9, 5, 0, 4, 6, 7, 2, 1, 3};
		    	dcodes.put(8, codes8);
		    	Integer[] codes9 = {6, 3, 0, 1, 2, 7, 5, 8, 9, 4};
		    	dcodes.put(9, codes9);
		    	
		    	//(1234567 + 1025170) = 2259737	    	
		    	String secret = String.valueOf(Integer.valueOf(txt) + 1025170);
		    	
		    	String result = "";
		    	
		    	String[] secretChars = secret.split("");
		    	List<Integer> profile = new ArrayList<Integer>();
		    	for(int y = 1; y < secretChars.length; y++) {
		    		if(secretChars[y] != null) {
		    			profile.add(Integer.valueOf(secretChars[y]));
		    		}
		    	}
		    	
		    	// Because this digit both picks the row and is written back at the end, it appears
		    	// unchanged just before the appended check digit.
		    	Integer checkDigit = profile.get(profile.size() - 1);
		    	Integer[] dcode = dcodes.get(checkDigit);
		    	for(Integer code : profile) {
		    		result += dcode[code];
		    	}
		    	
		    	result = result.substring(0, result.length() - 1) + checkDigit;
		    	
		    	String rt = checksumDigit(result);
		    	
		    	return result + rt;
		    }
			
			public static androidx.appcompat.app.AlertDialog createProfileOptionsDialog(Context context, Device device, DeviceStatus deviceStatus) {
				androidx.appcompat.app.AlertDialog dialog = null;
				
				try {
					
					
					// The inflated layout root must be a ProfileOptions view and the context must
					// be an Activity. A failing cast, like any other exception while building, is
					// logged and null is returned.
					ProfileOptions options = (ProfileOptions) ( (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))  
				            .inflate(R.layout.dialog_profile_options, null);
					 
			        options.bind(device, (Activity) context, deviceStatus);
			        
			        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);  

			        builder.setView(options);
			        
			        builder.setCancelable(true);
			        dialog = builder.create();        
			        
			        // The view receives the dialog only after create, because the dialog does not
			        // exist yet when bind runs.
			        options.setDialog(dialog);
			        
			        // The window is available right after create, so the animation style is set
			        // before the dialog is shown.
			        dialog.getWindow().setWindowAnimations(R.style.windowAnimations);
			        
				} catch (Exception ex) {
					Logger.error(context.getClass().getName(), "Error to createProfileOptionsDialog()");
					Logger.logException(ex);
				}				
		        return dialog;
			}
			
			public static String signRequest(String apiOptions, String requestPath) {
				try {
					String key = "YOUR_SIGNING_KEY";
					// The key is in URL-safe Base64 and is turned into the standard alphabet
					// before decoding. At the end, the signature is encoded without line breaks
					// and turned back into the URL-safe alphabet so it can sit in a query string.
					key = key.replace('-', '+');
					key = key.replace('_', '/');
					byte[] keyBuffer = Base64.decode(key, 0);
					SecretKeySpec sha1Key = new SecretKeySpec(keyBuffer, "HmacSHA1");
					
					Mac sha1 = Mac.getInstance("HmacSHA1");
					sha1.init(sha1Key);

					// The HMAC-SHA1 covers only requestPath, taken in the platform default
					// charset. apiOptions is prepended unsigned, and any failure is logged and
					// gives null.
					byte[] urlBuffer = requestPath.getBytes();
					byte[] signedBuffer = sha1.doFinal(urlBuffer);
					
					String signature = Base64.encodeToString(signedBuffer, Base64.NO_WRAP);
					
					signature = signature.replace('+', '-');
					signature = signature.replace('/', '_');
					
					String finalRequest =  apiOptions + requestPath + "&signature=" + signature;
					return finalRequest;
				}
				catch (Exception ex) {
					Logger.error(AppUtils.class.getName(), "signRequest(): " + ex.getMessage());	
					return null;
				}
			}
			
			public static String getOwnerPhoneNumber(Context context) {
				// Without READ_CONTACTS the method returns null before touching the profile.
				if(!PermissionHelper.hasPermission(context, android.Manifest.permission.READ_CONTACTS)){
					return null;
				} 
				ContentResolver cr = context.getContentResolver(); 


				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Logger.debug(AppUtils.class.getName(), "getOwnerProfilePhoneNumberByName() android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH");
					return null;
				} else {  

					Uri vCardUri = Uri.withAppendedPath(Profile.CONTENT_URI, android.provider.ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
					Logger.debug(AppUtils.class.getName(), "getOwnerProfilePhoneNumber() uri == " + vCardUri.toString());
					// Reads the device owner's profile data rows of the phone kind. The first
					// non-empty mobile number is returned, and numbers of other types are skipped.
					Cursor phones = cr.query(vCardUri, null,  
							Data.MIMETYPE + "=?", new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
							null);

					if (phones == null) {
						Logger.debug(AppUtils.class.getName(), "getOwnerProfilePhoneNumber() phones == null");
						return null;
					}

					if (phones.getCount() == 0) {
						Logger.debug(AppUtils.class.getName(), "getOwnerProfilePhoneNumber() phones.getCount() == 0: no results found");
						phones.close();
						return null;
					}
					
					String phoneNumStr = "";
					while (phones.moveToNext()) {
						int type = phones.getInt(phones.getColumnIndex(CommonDataKinds.Phone.TYPE));
						
						switch (type) {                       
                        case CommonDataKinds.Phone.TYPE_MOBILE: 
                        	phoneNumStr = phones.getString(phones.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							if (!TextUtils.isEmpty(phoneNumStr)) {
								phones.close();
								return phoneNumStr;
							}   
                            break;
						}
					}
					phones.close();
				}
				return null;
			}
			
			public static String formatDuration(int durationInSeconds)
			{
				// 125 s gives "02:05". Minutes are not wrapped into hours, so 3725 s gives
				// "62:05".
				int minutes = durationInSeconds / 60;
				int seconds = durationInSeconds - minutes * 60;
				
				return String.format("%s:%s", String.format("%02d", minutes), String.format("%02d", seconds));
			}
			
			public static String getPhoneNumber(Context context)
			{				
				// Either permission is enough to ask for the line number. The result can still be
				// null when the number is unavailable.
				if(PermissionHelper.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE) || 
						PermissionHelper.hasPermission(context, android.Manifest.permission.READ_SMS)){
					TelephonyManager tMgr =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if(tMgr!=null){
						return tMgr.getLine1Number();
					}
				}				
	        	return null;
			}

			
			public static Locale getCurrentLocale(Context context) {
				// From API 24 the configuration holds a list of locales and the first is the
				// primary one; earlier versions have a single locale field.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					return context.getResources().getConfiguration().getLocales().get(0);
				} else {
					return context.getResources().getConfiguration().locale;
				}
			}
			
			public static boolean isHighAccuracyLocationEnabled(Context context) {
				if(Build.VERSION.SDK_INT >= 19) {
					int mode = -1;
					try {
						// On API 19 and later the secure LOCATION_MODE setting is read, and a
						// missing setting leaves -1, which gives false. Earlier versions require
						// both the GPS and network providers to be on.
						mode = Settings.Secure.getInt(context.getContentResolver(),
								Settings.Secure.LOCATION_MODE);
					} catch (SettingNotFoundException snfe) {
						Logger.error(context.getClass().getName(), "Error to check High Accuracy is enabled!");
			            Logger.logException(snfe);
			        }
					 
					 if(mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
						 return true;
					 }
				} else {
					boolean isGpsEnabled = isGpsEnabled(context);
					boolean isNetworkEnabled = isNetworkProviderEnabled(context);
					
					return isGpsEnabled && isNetworkEnabled;
				}
				return false;
			}
			
			/**
			 * Method to obtain the address name using a LatLng.
			 *
			 * @return {@link String} Returns a formatted address from Android Geocoder.
			 */
			public static String getAddressFromLatLng(Context context, LatLng latLng) {
				// An empty provider name is accepted; lookupAddress reads only latitude and
				// longitude.
				Location temp = new Location("");
				temp.setLatitude(latLng.latitude);
				temp.setLongitude(latLng.longitude);

				String address = AppUtils.lookupAddress(context, temp);
				return address;
			}

			public static Bitmap createTimeMarker(Context context, DeviceStatus deviceStatus) {
				if(deviceStatus == null) {
					return null;
				}
				Device device = deviceStatus.getDevice();
				// Formats the status timestamp, given in seconds, as 24-hour HH:mm in the default
				// locale.
				String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(AppUtils.epochSecondsToDate(deviceStatus.getTimestamp()));
				// skipCache is true, so each call builds a new base marker and refreshes the
				// labelled cache entry for the device.
				Bitmap workingBitmap = createMarkerBitmap(context, device, true, false, true);
				
				int profileDefaultOffsetX = dpToPx(96, context);
				int profileDefaultOffsetY = dpToPx(166, context);
				
				Canvas canvas = new Canvas(workingBitmap);
				Paint paint1 = new Paint();
				paint1.setColor(Color.WHITE);
				paint1.setTextAlign(Align.CENTER);
				paint1.setTextSize(dpToPx(9, context)); 
				paint1.setTypeface(Typeface.DEFAULT_BOLD);
				canvas.drawText(time, profileDefaultOffsetX, profileDefaultOffsetY, paint1);
				
		        // Counts the icons placed so far and picks the next slot from getMarkerOffsets.
		        // Slots are used only by icons actually drawn, so a skipped icon leaves no gap.
		        // The order is battery, signal, wifi, speed, activity, at most five icons.
		        int markerdeviceCount = 0;
		        int[] offsetsdevice;
		        Bitmap rawicon;

		        // A negative battery or signal value draws no icon; zero still draws one.
		        if(deviceStatus.getBattery()>=0){
		           offsetsdevice = AppUtils.getMarkerOffsets(markerdeviceCount, context);
		           rawicon = AppUtils.createBatteryMarker(context,
		        		   deviceStatus.getBattery(), deviceStatus.getBatteryState());
		           if (rawicon != null) {
		                canvas.drawBitmap(rawicon, offsetsdevice[1], offsetsdevice[0], null);
		                markerdeviceCount++;
		            }
		        }

		        if(deviceStatus.getSignal()>=0){
		            offsetsdevice = AppUtils.getMarkerOffsets(markerdeviceCount, context);
		            rawicon = AppUtils.createSignalMarker(context, deviceStatus.getSignal());
		            if (rawicon != null) {
		                canvas.drawBitmap(rawicon, offsetsdevice[1], offsetsdevice[0], null);
		                markerdeviceCount++;
		            }
		        }

		        // Any non-null SSID, even an empty one, shows the wifi icon.
		        if (deviceStatus.getWifiSsid() != null) {
					offsetsdevice = AppUtils.getMarkerOffsets(markerdeviceCount, context);
					rawicon = AppUtils.wifiIcon;

					if (rawicon == null) {
						int bitmapWidth = AppUtils.dpToPx(21, context);
						int bitmapHeight = AppUtils.dpToPx(21, context);

						rawicon = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.marker_ic_wifi);

						// resize the bitmap according to your needs:
						rawicon = Bitmap.createScaledBitmap(rawicon, bitmapWidth, bitmapHeight, true);
						
						AppUtils.wifiIcon = rawicon;
					}

					if (rawicon != null) {
						canvas.drawBitmap(rawicon, offsetsdevice[1], offsetsdevice[0], null);
						markerdeviceCount++;
					}
				}
		        // The speed icon appears only for speeds above zero.
		        if(deviceStatus.getSpeed() > 0f) {
					int[] offsets = AppUtils.getMarkerOffsets(markerdeviceCount, context);

					Bitmap icon = AppUtils.createSpeedMarker(context, deviceStatus.getSpeed());
					if(icon != null)
					{
						canvas.drawBitmap(icon, offsets[1], offsets[0], null);						
						markerdeviceCount++;
					}
				}
				
				// activity marker (vehicle, bicycle, on foot)
				if(deviceStatus.getActivityType() != null) {
					
					String actResult = deviceStatus.getActivityType();
					// The activity icon needs a confidence above 50 and a name
					// createActivityMarker has an icon for.
					if(deviceStatus.getActivityConfidence() > 50) {
						int[] offsets = AppUtils.getMarkerOffsets(markerdeviceCount, context);
						Bitmap icon = AppUtils.createActivityMarker(context, actResult);
						
						if(icon != null)
						{
							canvas.drawBitmap(icon, offsets[1], offsets[0], null);						
							markerdeviceCount++;
						}
					}						
				}
				
				return workingBitmap;
			}

			public static String createRelativeTimeText(int epochTime, Context context)
			{
				Calendar now = Calendar.getInstance();
				int epochSeconds = ApiUtils.toUnixSeconds(now);
				int seconds = epochSeconds - epochTime;
				
				// A future time gives a negative floored day count and so reads as just now.
				double daysToEnd = Math.floor(seconds / 86400.0);
								
				if(daysToEnd < 0) {
					return context.getString(R.string.just_now);
				} else if (seconds <60) {					
					return context.getString(R.string.just_now);
				} else if (seconds < 120) {					
					return context.getString(R.string.one_minute_ago);
				} else if (seconds < 3600) {					
					return context.getString(R.string.minutes_ago).replace("|minutes|", 
							String.format("%d", seconds/60));
				}
				else if(seconds < 7200) {
					return context.getString(R.string.one_hour_ago);
				} else {
					
					return formatDateTime(epochTime, false);
				}
								
			}
			
			
			public static int getSpeedIcon(float speed)
			{
		         int speedIcon = R.drawable.user_profile_ic_speed_0;
		         // Uses the same truncation as createSpeedMarker, but the top band starts above 99
		         // km/h instead of 100. So 100 km/h gets the fourth icon here and the third icon
		         // on the marker.
		         float speedKm = (int)(speed * 3.6);
		         
		         if(speedKm <= 40)
		         {
		        	 speedIcon = R.drawable.user_profile_ic_speed_0;
		         }
		         else if (speedKm > 40 && speedKm <=69)
		         {
		        	 speedIcon = R.drawable.user_profile_ic_speed_1;
		         }
		         else if (speedKm > 69 && speedKm <=99)
		         {
		        	 speedIcon = R.drawable.user_profile_ic_speed_2;
		         }
		         else if (speedKm > 99)
		         {
		        	 speedIcon = R.drawable.ic_speed_3;
		         }
		         
		         return speedIcon;
			}
			
			public static boolean hasFlag(int flags, int flag)
			{
				// All bits of flag must be set: flags 6 with flag 2 gives true, and with flag 3
				// gives false. A flag of 0 is always true.
				return (flags & flag) == flag;
			}
			
			public static boolean isNull(Object obj)
			{
				return obj == null;
			}
			
			public static int getSignalIcon(float signal)
			{
				// Rounds signal/25, so 80 becomes 3.7 and then 3. A signal of 87.5 or more gives
				// 4, which shares the full icon with 3.
				int sigStrength = (int) (signal / 25 + 0.5);
				int signalIcon = R.drawable.user_profile_ic_sign_0;
				
		        switch (sigStrength) {
					case 0:
						signalIcon = R.drawable.user_profile_ic_sign_0;
						break;
					case 1:
						signalIcon = R.drawable.user_profile_ic_sign_1;
						break;
					case 2:
						signalIcon = R.drawable.user_profile_ic_sign_2;
						break;
					case 4:
					case 3:
						signalIcon = R.drawable.user_profile_ic_sign_3;
						break;	
					// Steps outside 0 to 4, such as a signal of 112.5 or more, keep the empty
					// icon.
					default:
						break;
				}
		        
		        return signalIcon;
			}
			
			public static long secondsToMillis(int inputSeconds)
			{
				// Widens before multiplying, as epochSecondsToDate does, so large second counts do
				// not overflow int.
				return ((long)inputSeconds) * 1000;
			}
			
			public static int getAccuracyIcon(float accuracy)
			{
				int gpsIcon = R.drawable.user_profile_ic_accuracy_0;
				// The bands end at 50, 250 and 500, with the fourth above 500, so 300 picks icon
				// 2. A larger accuracy value gets a higher-numbered icon.
				if(accuracy<=50){
					//Nothing
				}else if(accuracy>50 && accuracy<=250){
					gpsIcon =  R.drawable.user_profile_ic_accuracy_1;
				}else if(accuracy>250 && accuracy<=500){
					gpsIcon =  R.drawable.user_profile_ic_accuracy_2;
				}else if(accuracy>500){
					gpsIcon =  R.drawable.user_profile_ic_accuracy_3;
				}
				return gpsIcon;
			}


			/** Screens call this first in onCreate; the helpers here need no set-up, so it does nothing. */
			public static void init() {
			}

			public static void initialize() {
				// Delegates to init, so it does nothing either.
				init();
			}

			public static String getAppVersion(Context context) {
				try {
					// Returns versionName from the package info. A missing package gives "" rather
					// than an exception.
					return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					return "";
				}
			}

			public static boolean isValidEmail(String email) {
				// Null or empty text is rejected before the pattern is tried, since matching null
				// would throw.
				return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
			}

			public static boolean isCharAllowed(char c, String allowed) {
				// Matches one exact character, case-sensitive.
				return allowed.indexOf(c) >= 0;
			}

			/** A text "#<id>" names a string resource. */
			public static void ShowAlert(Context context, String title, String message) {
				new android.app.AlertDialog.Builder(context).setTitle(resourceText(context, title)).setMessage(resourceText(context, message))
						.setPositiveButton(android.R.string.ok, null).show();
			}

			private static String resourceText(Context context, String text) {
				// After a "#" there must be a decimal resource id; other text there throws
				// NumberFormatException. Null and plain text pass through unchanged.
				return text != null && text.startsWith("#") ? context.getString(Integer.parseInt(text.substring(1))) : text;
			}

			public static Bitmap loadBitmap(ContentResolver cr, Uri uri) throws IOException {
				// The stream is closed in finally even when decoding fails. Data that is not an
				// image decodes to null rather than throwing.
				InputStream input = cr.openInputStream(uri);
				if (input == null) {
					throw new IOException("No data at " + uri);
				}
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					input.close();
				}
			}

			/** A contact photo as the app shows it: the centred square, rounded. */
			public static Bitmap toProfilePhoto(Bitmap source) {
				// Crops first so the rounding mask fits a square; a 400 x 300 photo becomes a
				// rounded 300 x 300.
				return toRoundedBitmap(cropToSquare(source));
			}

			public static Bitmap prepareProfilePhoto(Bitmap source) {
				// Gives the same result as toProfilePhoto.
				return toProfilePhoto(source);
			}

			public static String getRelativeTime(int epochTime, Context context) {
				return createRelativeTimeText(epochTime, context);
			}

			public static Bitmap toRoundBitmap(Bitmap source) {
				return toRoundedBitmap(source);
			}

			public static Bitmap loadContactPhoto(ContentResolver cr, String contactId) {
				// Unlike loadContactPhoto(ContentResolver, long), which returns the thumbnail,
				// this overload goes through loadBigContactImage and returns the large display
				// photo from API 14.
				return loadBigContactImage(cr, contactId);
			}

			public static boolean hasTelephony(Context context) {
				// Uses the null-tolerant check, so a null context gives false.
				return hasTelephonyFeatureSafe(context);
			}

			public static Boolean isOnline(Context context) {
				return isNetworkAvailable(context);
			}

			public static String getContactEmail(Context context, String contactId) {
				// Data rows of the e-mail kind keep the address in DATA1, as phone rows keep the
				// number there, so getContactData reads that one column for both.
				return getContactData(context, contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			}

			public static String getContactPhone(Context context, String contactId) {
				return getContactData(context, contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			}

			/** The first value of the given kind (an e-mail address, a phone number) of a contact, or null. */
			private static String getContactData(Context context, String contactId, String mimeType) {
				// Filters by contact id and kind through bound arguments. No sort order is given,
				// so when a contact has several values, the one returned is whichever row comes
				// first.
				Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[] {ContactsContract.Data.DATA1},
						ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
						new String[] {contactId, mimeType}, null);
				String value = null;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						value = cursor.getString(0);
					}
					cursor.close();
				}
				return value;
			}
}
