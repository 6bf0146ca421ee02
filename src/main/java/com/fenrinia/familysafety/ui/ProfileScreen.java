/*
 * Shows one tracked device's profile: its name, optional email, photo, address and the details of
 * one location reading (sync time, battery, accuracy, speed, network, coordinates, signal and
 * activity). onCreate binds the views and registers change callbacks with ZmApplication; each
 * onResume shows the loading panel and then, after 200 ms, calls updateProfileInfo and loadAds.
 * updateProfileInfo reads the device id from the launching intent, looks up the device and a
 * reading, and fills every view. If the reading has no address yet, it starts an AddressLookup
 * thread that polls the shared field r and posts the result back through handler to showAddress.
 * Admins, parents and the device's own user also get photo-change and location-history actions;
 * the photo dialog's ChangePhoto view receives onActivityResult.
 */
package com.fenrinia.familysafety.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.device.DeviceRepository;
import com.brarinix.fenrinia.api.device.SessionInfo;
import com.brarinix.fenrinia.api.invite.InviteRecord;
import com.brarinix.fenrinia.api.invite.InviteStore;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.model.LocationReading;
import com.brarinix.fenrinia.api.session.Session;
import com.brarinix.fenrinia.api.session.SessionFactory;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.AdHelper;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.familysafety.ui.factory.ChangePhoto;
import com.fenrinia.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ProfileScreen extends Activity {

	/**
	 * Maps activity and battery-state keys to string resource ids for activityText. It is static,
	 * so all instances share it, and each onCreate puts the same entries again; a later put with
	 * the same key replaces the earlier value.
	 */
	public static HashMap activityLabels = new HashMap();
	/**
	 * Date pattern: abbreviated weekday, day/month/two-digit year, then a 12-hour hour and minutes
	 * with no AM/PM marker.
	 */
	public static String dayFirstFormat = "EE, dd/MM/yy | h:mm";
	public static String monthFirstFormat = "EE, MM/dd/yy | h:mm";
	public static String defaultDateFormat = dayFirstFormat;
	public static String meterUnit = "m";
	public static String metricUnit = "m";
	public static String feetUnit = "ft";

	protected Context context; 
	protected Bundle extras;
	protected LayoutInflater inflater;
	protected Handler uiHandler;
	protected Resources resources;
	protected TextView txtProfileName;
	protected TextView txtProfileEmail;
	protected TextView txtProfileAddress;
	protected TextView tvWifi;
	protected TextView tvUserActivity;
	protected TextView txtLastSyncDateTime;
	protected TextView tvLatitude;
	protected TextView tvLongitude;
	protected ImageView imgUserActivity;
	protected TextView tvSpeed;
	protected ImageView imgSpeed;
	protected TextView tvAccuracy;
	protected ImageView imgAccuracy;
	protected TextView tvSignal;
	protected ImageView imgSignal;
	protected TextView tvBattery;
	protected ImageView imgBattery;
	protected String lastDeviceId = null;

	protected ImageView imgBtnSendMessage;
	protected ImageView imgBtnCall;
	protected ImageView imgProfilePhoto;
	protected ImageView ivChangePhoto;
	protected Button ivButtonLocationHistory;
	private LoginPrefs loginPrefs;

	public ProgressDialog progressDialog;
	protected AlertDialog photoDialog;
	protected ChangePhoto changePhoto;

	public LinearLayout loadProfileLayout;
	protected LinearLayout pnlActionButtons;
	public ZmApplication app;

	private ActionBarHelper actionBarHelper;

	LinearLayout adLayout;
	boolean adsLoaded = false;

	AdHelper adHelper;

	private String deviceId;
	protected SessionInfo si;
	protected DeviceInfo di;
	protected LocationReading r;

	/**
	 * Zero means no reading was requested, so the latest reading is used. The value is kept
	 * between onResume calls unless a later intent supplies a new one.
	 */
	private int readingTimestamp = 0;
	/**
	 * Set by updateProfileInfo to true when the viewed device id matches the repository's own
	 * device id, ignoring case.
	 */
	private Boolean isOwnDevice = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		uiHandler = new Handler();
		resources = getResources();

		lastDeviceId = null;

		loginPrefs = new LoginPrefs(context);

		// Keys are the raw strings that readings return for activity and battery state;
		// activityText falls back to R.string.not_available for any key not listed here.
		activityLabels.put("in vehicle", R.string.user_activity_in_vehicle);
		activityLabels.put("on bicycle", R.string.user_activity_on_bicycle);
		activityLabels.put("running", R.string.user_activity_running);
		activityLabels.put("still", R.string.user_activity_still);
		activityLabels.put("tilting", R.string.user_activity_tilting);
		activityLabels.put("unknown", R.string.user_activity_unknown);
		activityLabels.put("walking", R.string.user_activity_walking);
		// This second put for "running" replaces the first, so running is shown with the walking
		// label.
		activityLabels.put("running", R.string.user_activity_walking);
		activityLabels.put("on foot", R.string.user_activity_walking);
		activityLabels.put("usbCharging", R.string.usb_charging);
		activityLabels.put("acCharging", R.string.charging);
		activityLabels.put("charging", R.string.charging);
		activityLabels.put("discharging", R.string.discharging);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_screen);
		pnlActionButtons = (LinearLayout) findViewById(R.id.pnlActionButtons);
		loadProfileLayout = (LinearLayout) findViewById(R.id.llLoadProfile);
		adLayout = (LinearLayout) findViewById(R.id.llAdmob);

		txtProfileName = (TextView) findViewById(R.id.txtProfileName);
		txtProfileEmail = (TextView) findViewById(R.id.txtProfileEmail);
		txtProfileAddress = (TextView) findViewById(R.id.txtProfileAddress);
		tvWifi = (TextView) findViewById(R.id.tvWifi);
		tvUserActivity = (TextView) findViewById(R.id.tvUserActivity);
		txtLastSyncDateTime = (TextView) findViewById(R.id.txtLastSyncDateTime);
		tvLatitude = (TextView) findViewById(R.id.tvLatitude);
		tvLongitude = (TextView) findViewById(R.id.tvLongitude);
		imgUserActivity = (ImageView) findViewById(R.id.imgUserActivity);
		imgProfilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
		imgSpeed = (ImageView) findViewById(R.id.imgSpeed);
		imgAccuracy = (ImageView) findViewById(R.id.imgAccuracy);
		imgSignal = (ImageView) findViewById(R.id.imgSignal);
		imgBattery = (ImageView) findViewById(R.id.imgBattery);
		ivChangePhoto = (ImageView) findViewById(R.id.ivChangePhoto);
		ivButtonLocationHistory = (Button) findViewById(R.id.ivButtonLocationHistory);
		imgBtnCall = (ImageView) findViewById(R.id.imgBtnCall);
		imgBtnSendMessage = (ImageView) findViewById(R.id.imgBtnSendMessage);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);
		tvSignal = (TextView) findViewById(R.id.tvSignal);
		tvBattery = (TextView) findViewById(R.id.tvBattery);

		app = (ZmApplication) getApplication();
		// The callbacks are stored statically in ZmApplication, so a newly created instance
		// replaces the ones registered by an earlier instance.
		ZmApplication.setOnChangeRunnable(onChangeRunnable);
		ZmApplication.setOnRemoveRunnable(onRemoveRunnable);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		actionBarHelper = new ActionBarHelper(this, context);
		actionBarHelper.setIcon(R.drawable.ic_profile);
		actionBarHelper.setTitle(R.string.user_profile);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.start(this);
		Analytics.track("open", "profile_actSelf");
	}

	@Override
	public void onResume() {
		super.onResume();
		// 0 is View.VISIBLE: the loading panel covers the profile until updateProfileInfo hides it
		// again with 8 (View.GONE).
		loadProfileLayout.setVisibility(0);
		ZmApplication.updateActivityState();
		// The 200 ms delay lets the activity finish resuming, and the loading panel draw, before
		// the profile is filled on the main thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				updateProfileInfo();
				loadAds();
			}
		}, 200);
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.updateActivityState();
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.stop();
	}

	/**
	 * Runs when ZmApplication reports a change. The menu is rebuilt only once the loading panel is
	 * no longer visible, that is, after a profile has been shown.
	 */
	private Runnable onChangeRunnable = new Runnable() {
		public void run() {
			if (loadProfileLayout != null && loadProfileLayout.getVisibility() != View.VISIBLE) {
				// Posting to uiHandler runs invalidateOptionsMenu on the thread that created the
				// activity, whichever thread calls this runnable.
				uiHandler.post(new Runnable() {
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
		}
	};

	/**
	 * Maximum number of AddressLookup polls; at 3 s apart, 10 tries wait up to about 30 s for an
	 * address.
	 */
	int retryLimit = 10;

	private Runnable onRemoveRunnable = new Runnable() {
		public void run() {
		}
	};

	// shows the address found by AddressLookup
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}
			// A null obj reaches showAddress, which shows the not-found text instead.
			showAddress((String) msg.obj);
		}
	};

	private View.OnClickListener smsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Single quotes are stripped from the stored number before building the sms: URI.
			// These listeners are attached only when the device has a number and telephony is
			// available.
			String phoneNumber = di.getAttribute("phoneLineNumber").replace("'", "");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber)));
		}
	};
	
	private View.OnClickListener callClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String phoneNumber = di.getAttribute("phoneLineNumber").replace("'", "");
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
		}
	};

	/**
	 * Opens location history for the device being viewed. Both flags tell the next screen it was
	 * opened from the profile.
	 */
	private View.OnClickListener historyClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putBoolean("isFromSelf", true);
			b.putBoolean("isFromProfile", true);
			b.putString("device", di.getDeviceId());
			intent.putExtras(b);
			intent.setClass(ProfileScreen.this, com.fenrinia.familysafety.ui.locationhistory.LocationHistoryScreen.class);
			startActivity(intent);
		}
	};

	/**
	 * Waits for the current reading's address to appear, polling r instead of a local copy. It
	 * therefore sees any reading that updateProfileInfo assigns later.
	 */
	class AddressLookup implements Runnable {
		public void run() {
			try {
				// Each try reads r again. A non-empty address is cleaned with
				// AccountPrefs.cleanText and posted at once, which ends the loop.
				for (int attempt = 0; attempt < retryLimit; attempt++) {
					String a = r != null ? r.getAddress() : null;
					if (!TextUtils.isEmpty(a)) {
						handler.obtainMessage(0, AccountPrefs.cleanText(a, "null")).sendToTarget();
						return;
					}
					Thread.sleep(3000);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the lookup without posting anything, so the address view keeps
				// its current text.
				return;
			}
			// All retryLimit tries ran without finding an address, so null is posted and
			// showAddress shows the not-found string.
			handler.obtainMessage(0, null).sendToTarget();
		}
	}

	public View.OnClickListener photoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			photoDialog = createPhotoDialog();
			photoDialog.show();
		}
	};

	/**
	 * adsLoaded limits ad loading to once per activity instance, although onResume calls this
	 * every time.
	 */
	private void loadAds() {
		if (!adsLoaded) {
			adHelper = new AdHelper(context, this);
			adHelper.load(adLayout);
			adsLoaded = true;
		}
	}

	/**
	 * A null bitmap (nothing picked in the dialog) does nothing. Otherwise the photo is written on
	 * a new thread and the toast appears at once, before that write has finished.
	 */
	private void savePhoto(final Bitmap bitmap) {
		if (bitmap != null) {
			new Thread(new Runnable() {
				public void run() {
					di.setPhoto(context, bitmap);
				}
			}).start();
			Toast toast = Toast.makeText(context,
					getResources().getString(R.string.cp_saved_message), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void showAddress(String address) {
		// Null and empty addresses both map to the not-found string.
		String text = address == null || TextUtils.isEmpty(address)
				? resources.getString(R.string.profile_addr_notfound) : address;
		txtProfileAddress.setText(text);
	}

	/**
	 * A fresh ChangePhoto view is inflated for each dialog and stored in changePhoto.
	 * onActivityResult and the Save button both use that field, so they act on the most recently
	 * opened dialog.
	 */
	private AlertDialog createPhotoDialog() {
		Analytics.track("open", "profile_photoDialog");
		changePhoto = (ChangePhoto) inflater.inflate(R.layout.settings_photo, null);
		changePhoto.setup(di, (Activity) context, imgProfilePhoto);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getResources().getString(R.string.cp_title));
		builder.setView(changePhoto);
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Save shows the chosen photo right away through setProfileBitmap, then stores it with
		// savePhoto; both do nothing for a null photo.
		builder.setPositiveButton(getResources().getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bitmap photo = changePhoto.getPhoto();
						setProfileBitmap(photo);
						savePhoto(photo);
					}
				});
		return builder.create();
	}

	/**
	 * Fills the whole screen from the intent's deviceId. Each early return below happens before
	 * the loading panel is hidden at the end, so in those cases the panel stays visible. With no
	 * extras at all, the method goes straight to hiding it.
	 */
	public final void updateProfileInfo() {

		extras = getIntent().getExtras();

		if (extras != null) {
			if (!extras.containsKey("deviceId")) {
				return;
			}

			deviceId = extras.getString("deviceId");
			if (TextUtils.isEmpty(deviceId)) {
				return;
			}

			// The repository supplies both the viewed device and the own device, which are
			// compared below to decide which actions are allowed.
			si = DeviceRepository.getInstance(context);
			if (si == null) {
				return;
			}

			if (extras.containsKey("readingTimestamp")) {
				readingTimestamp = extras.getInt("readingTimestamp");
			}

			getClass().getName();
			String msg = "updateSelectedProfileInfo() deviceId:"
					+ deviceId + " readingTimestamp: " + readingTimestamp;

			di = si.getDevice(deviceId);
			if (di == null) {
				return;
			}

			// True only if an own device exists and its id equals deviceId, ignoring case.
			isOwnDevice = si.getOwnDevice() != null && si.getOwnDevice().getDeviceId().equalsIgnoreCase(deviceId);
			if (isOwnDevice == null) {
				return;
			}

			// The stored photo replaces the image only when getPhoto returns a bitmap, because
			// setProfileBitmap ignores null.
			setProfileBitmap(di.getPhoto(this.context));

			Session session = SessionFactory.getInstance(this.context);

			// A positive readingTimestamp asks for that exact reading. If it is missing, or no
			// timestamp was given, the latest reading for the device is used instead.
			if (readingTimestamp > 0) {
				r = session.getReading(di.getDeviceId(), readingTimestamp);
				if (r != null) {
					getClass().getName();
				} else {
					getClass().getName();
					r = session.getLatestReading(di.getDeviceId());
				}
			} else {
				getClass().getName();
				r = session.getLatestReading(di.getDeviceId());
			}


			if (r != null) {
				int timestamp = r.getTimestamp(); 

				
				// TimeUtil.toMillis converts the reading's int timestamp into milliseconds for
				// Date.
				Date date = new Date(TimeUtil.toMillis(timestamp));
				Calendar calendar1 = Calendar.getInstance();
				calendar1.setTime(date);

				// Always uses dayFirstFormat in the locale of the current configuration, so
				// weekday names follow the device language.
				SimpleDateFormat simpledateformat = new SimpleDateFormat(
						dayFirstFormat, this.getResources()
						.getConfiguration().locale);
				String output = simpledateformat.format(calendar1.getTime());

				txtLastSyncDateTime.setText(output);
				
			} else {
				txtLastSyncDateTime.setText(getResources().getString(R.string.unable_to_retrieve));
			}

			// Display Profile:
			txtProfileName.setText(di.getName());
			// The email line appears only when email display is enabled, the device named in the
			// stored invitation is the one being viewed, and that device has a non-empty email.
			InviteRecord invitation = InviteStore.getInstance(this.context);
			DeviceInfo di_invitee = invitation != null ? si.getDevice(invitation.getValue("deviceId")) : null;
			String email 	= di.getEmail();

			if (loginPrefs.isEmailEnabled() && di_invitee != null && di_invitee.getDeviceId().equalsIgnoreCase(di.getDeviceId()) && !TextUtils.isEmpty(email)) {
                txtProfileEmail.setVisibility(View.VISIBLE);
                txtProfileEmail.setText(getResources().getString(R.string.email_label) + " " + email);
			} else {
                txtProfileEmail.setVisibility(View.GONE);
            }

			// profile address
			String address = "";
			if (r != null) {
				address = r.getAddress();
			}

			// An address already stored on the reading is shown directly. Otherwise a background
			// AddressLookup fills it in later through handler.
			if (TextUtils.isEmpty(address)) {
				Thread thread = new Thread(new AddressLookup());
				thread.start();

			} else {
				txtProfileAddress.setText(AccountPrefs.cleanText(address, "null"));
			}

			// reading details
			if (r != null) {
				
				float batteryLevel = 0;
				String batteryState = "";
				try {
					batteryLevel = r.getBatteryLevel();
					batteryState = r.getBatteryState();

					String s = "batteryState=" + batteryState
							+ ", batteryLevel=" + Float.toString(batteryLevel);
					int batteryLevelValue = R.drawable.user_profile_ic_battery_0;
					boolean powerConnectedAC = false;
					boolean powerConnectedUSB = false;
					// A null state or "discharging" means not charging. "usbCharging" selects the
					// USB icons, and any other state, such as "charging" or "acCharging", selects
					// the AC icons. At most one of the two flags is set.
					if ((batteryState != null)
							&& (!batteryState.equalsIgnoreCase("discharging"))) {
						if (batteryState.equalsIgnoreCase("usbCharging")) {
							// usb charging
							powerConnectedUSB = true;
						} else {
							// ac charging
							powerConnectedAC = true;
						}
					}
					// Level bands pick the icon. For example, 60 discharging falls in the 50 to 75
					// band and gives battery_2, while 20 while usbCharging gives battery_usb_0.
					if (batteryLevel <= 25) {
						// get battery level resource
						batteryLevelValue = R.drawable.user_profile_ic_battery_0;

						if (powerConnectedAC) {
							// get battery AC level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_ac_0;
						}
						if (powerConnectedUSB) {
							// get battery USB level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_usb_0;
						}
					} else if (batteryLevel <= 50) {
						// get battery level resource
						batteryLevelValue = R.drawable.user_profile_ic_battery_1;
						if (powerConnectedAC) {
							// get battery AC level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_ac_1;
						}
						if (powerConnectedUSB) {
							// get battery USB level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_usb_1;
						}
					} else if (batteryLevel <= 75) {
						// get battery level resource
						batteryLevelValue = R.drawable.user_profile_ic_battery_2;

						if (powerConnectedAC) {
							// get battery AC level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_ac_2;
						}
						if (powerConnectedUSB) {
							// get battery USB level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_usb_2;
						}
					} else if (batteryLevel > 75) {
						// get battery level resource
						batteryLevelValue = R.drawable.user_profile_ic_battery_3;
						if (powerConnectedAC) {
							// get battery AC level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_ac_3;
						}
						if (powerConnectedUSB) {
							// get battery USB level resource
							batteryLevelValue = R.drawable.user_profile_ic_battery_usb_3;
						}
					}

					Bitmap bmImgBattery = Bitmap.createBitmap(BitmapFactory
							.decodeResource(context.getResources(),
									batteryLevelValue));
					imgBattery.setImageBitmap(bmImgBattery);
					// The level is truncated, not rounded, and the state label comes from
					// activityText. For example, 87.9 with "acCharging" shows 87% followed by the
					// charging label in parentheses.
					Integer i = Float.valueOf(batteryLevel).intValue();
					tvBattery.setText(Integer.toString(i) + "%" + " ("
							+ activityText(batteryState) + ")");
				} catch (Exception localException) {
					String s = "0%";
					tvBattery.setText(s);
					batteryState = "";
					batteryLevel = 0;
				}

				// This icon from AccountPrefs.getBatteryIcon, chosen from the same level and
				// state, replaces the bitmap set inside the try block.
				imgBattery.setImageDrawable(getResources().getDrawable(
						AccountPrefs.getBatteryIcon(batteryLevel, batteryState)));

				float accuracy = 0;
				// A missing location or accuracy leaves accuracy at 0, so "0" is shown.
				try {
					accuracy = r.getLocation().getAccuracy();
				} catch (Exception e) {
				}
				Float accuracyF = Float.valueOf(accuracy);
				// Measurement system 2 converts metres to feet. For example, 10 m becomes 32.8 and
				// is shown as "33 ft" by the %.0f format.
				if (AccountPrefs.getMeasurementSystem() == 2) {
					accuracyF = (float) (accuracyF * 3.28);
				}
				String result;
				// Only system 1 gets the metric unit; every other value is labelled with feetUnit.
				if (AccountPrefs.getMeasurementSystem() == 1) {
					result = String.format("%.0f %s",
							new Object[] { accuracyF, metricUnit });
				} else {
					result = String.format("%.0f %s",
							new Object[] { accuracyF, feetUnit });
				}
				tvAccuracy.setText(result);
				// The icon is chosen from the unconverted value in metres, not from the displayed
				// number.
				imgAccuracy.setImageDrawable(getResources().getDrawable(
						AccountPrefs.getAccuracyIcon(accuracy)));

				float speed = 0;
				try {
					speed = r.getLocation().getSpeed();
				} catch (Exception e) {
				}

				// Speed is truncated to a whole number before formatting, so 3.9 is passed to
				// formatSpeed as 3.
				tvSpeed.setText(AccountPrefs.formatSpeed(Long.valueOf((long) speed)));
				imgSpeed.setImageDrawable(getResources().getDrawable(
						AccountPrefs.getSpeedIcon(speed)));

				String networkName;
				try {
					// A null network name and an exception both show the not-connected string.
					if (r.getNetworkName() != null) {
						networkName = r.getNetworkName();
					} else {
						networkName = getResources().getString(
								R.string.not_connected);
					}
				} catch (Exception e) {
					networkName = getResources().getString(
							R.string.not_connected);
				}
				tvWifi.setText(networkName);

				String latitude = "";
				String longitude = "";
				try {
					// The coordinates are narrowed to float before printing, so fewer digits are
					// shown than a double would give.
					latitude = Float.toString((float) r.getLocation().getLatitude());
					longitude = Float.toString((float) r.getLocation().getLongitude());
				} catch (Exception e) {
					latitude = getResources().getString(R.string.not_available);
					longitude = getResources().getString(R.string.not_available);
				}
				tvLatitude.setText(latitude);
				tvLongitude.setText(longitude);

				float confidenceLevel = 0;
				try {
					confidenceLevel = r.getSignalLevel();
					// Negative signal levels are clamped to 0. The value is then truncated for
					// display, so 72.6 shows "72%".
					if (confidenceLevel < 0) {
						confidenceLevel = 0;
					}
				} catch (Exception e) {
				}

				Integer confidenceLevelInt = Float.valueOf(confidenceLevel).intValue();
				tvSignal.setText(Integer.toString(confidenceLevelInt) + "%");
				imgSignal.setImageDrawable(getResources().getDrawable(
						AccountPrefs.getSignalIcon(confidenceLevel)));

				// user activity
				String userActivity = null;
				try {
					// The activity counts only when its confidence is above 50. Otherwise the text
					// becomes the unknown label and the activity icon keeps whatever image it
					// already had.
					if (r.getActivityConfidence() > 50) {
						// get user activity value
						userActivity = r.getActivity();
						Bitmap bmImgUserActivity = null;
						if (userActivity != null) {
							// The still icon is the default for any activity not matched below,
							// including "tilting" and "unknown".
							int res = R.drawable.user_profile_ic_still; 
							if (userActivity.equalsIgnoreCase("in vehicle")) {
								res = R.drawable.user_profile_ic_car;
							} else if(userActivity.equalsIgnoreCase("on bicycle")) {
								res = R.drawable.user_profile_ic_bike;
							} else if(userActivity.equalsIgnoreCase("on foot") || userActivity.equalsIgnoreCase("running") || userActivity.equalsIgnoreCase("walking")) {
								res = R.drawable.user_profile_ic_walking;
							}
							
							bmImgUserActivity = Bitmap.createBitmap(BitmapFactory
									.decodeResource(context.getResources(),
											res));
						}
						String message = "User activity = "+ userActivity;
						// A null activity sets a null bitmap, which clears the icon, and
						// activityText(null) then gives the not-available text.
						imgUserActivity.setImageBitmap(bmImgUserActivity);
					} else {
						userActivity = "unknown";
					}
				} catch (Exception e) {
					userActivity = "unknown";
				}
				tvUserActivity.setText(activityText(userActivity));

			}

			// display profile photo that should be changed
			if ((di != null) && (isOwnDevice != null)
					&& (ivChangePhoto != null) && (ivButtonLocationHistory != null) && (imgProfilePhoto != null)
					&& (imgBtnSendMessage != null) && (imgBtnCall != null) && pnlActionButtons != null) {

				// Call and message buttons are hidden when the viewed device is the user's own.
				if (isOwnDevice) {
					pnlActionButtons.setVisibility(View.GONE);
				} else {
					pnlActionButtons.setVisibility(View.VISIBLE);
				}

				DeviceInfo ownDevice = DeviceRepository.getInstance(context).getOwnDevice();

				if (ownDevice != null) {
					// Admin and parent users may change any profile's photo and open its history.
					// Other users may do so only for their own device.
					if (ownDevice.getAttribute("deviceUserType").equalsIgnoreCase("admin")
							|| ownDevice.getAttribute("deviceUserType").equalsIgnoreCase(
									"parent")) {

						ivChangePhoto.setVisibility(View.VISIBLE);
						imgProfilePhoto.setOnClickListener(photoClickListener);
						ivChangePhoto.setOnClickListener(photoClickListener);

						ivButtonLocationHistory.setVisibility(View.VISIBLE);
						ivButtonLocationHistory.setOnClickListener(historyClickListener);
						
					} else {
						if (isOwnDevice) {
							ivChangePhoto.setVisibility(View.VISIBLE);
							imgProfilePhoto.setOnClickListener(photoClickListener);
							ivChangePhoto.setOnClickListener(photoClickListener);
							
							ivButtonLocationHistory.setVisibility(View.VISIBLE);
							ivButtonLocationHistory.setOnClickListener(historyClickListener);
							
						} else {
							ivChangePhoto.setVisibility(View.GONE);
							ivButtonLocationHistory.setVisibility(View.GONE);
						}
					}

					// phone section
					final String phoneNumber = di.getAttribute("phoneLineNumber");
					String message = "The phone number is: " + phoneNumber;
					// With no number, both buttons are hidden. Without telephony, they stay
					// visible but are disabled and show their greyed-out drawables.
					if (TextUtils.isEmpty(phoneNumber)) {
						imgBtnCall.setVisibility(View.GONE);
						imgBtnSendMessage.setVisibility(View.GONE);
					} else {
						imgBtnCall.setVisibility(View.VISIBLE);
						imgBtnSendMessage.setVisibility(View.VISIBLE);

						if(!AccountPrefs.hasTelephony(context)) {
							imgBtnSendMessage.setEnabled(false);
							imgBtnSendMessage.setImageDrawable(getResources().getDrawable(R.drawable.bt_sms_dis));
							imgBtnCall.setEnabled(false);
							imgBtnCall.setImageDrawable(getResources().getDrawable(R.drawable.bt_call_dis));
						} else {
							// Click listeners
							imgBtnSendMessage.setEnabled(true);
							imgBtnSendMessage.setOnClickListener(smsClickListener);
							imgBtnCall.setEnabled(true);
							imgBtnCall.setOnClickListener(callClickListener);
						}
					}
					
				}
			}
		}

		// 8 is View.GONE. This reveals the filled-in profile under the loading panel.
		if (loadProfileLayout != null) {
			loadProfileLayout.setVisibility(8);
		}
		return;

	}

	/**
	 * A null bitmap leaves the current image in place. Otherwise the bitmap is passed to
	 * TimeUtil.scaleBitmap with 100 before it is shown.
	 */
	private void setProfileBitmap(Bitmap photoBitmap) {

		if (photoBitmap != null) {
			imgProfilePhoto.setImageBitmap(TimeUtil.scaleBitmap(photoBitmap, 100));
		}
	}

	/**
	 * Turns a reading key into display text. For example, "on foot" gives the walking label, while
	 * null or an unlisted key gives R.string.not_available.
	 */
	private String activityText(String key) {

		int res;
		if (activityLabels.containsKey(key)) {
			res = ((Integer) activityLabels.get(key)).intValue();
		} else {
			res = R.string.not_available;
		}
		return getResources().getString(res);
	}

	/**
	 * Hands the picker result to the ChangePhoto view of the last dialog. Any exception, including
	 * a null changePhoto when no dialog was opened, shows a toast.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		try {
			changePhoto.onPhotoResult(reqCode, resultCode, data);
		} catch (Exception e) {
			getClass().getName();
			Toast.makeText(context,
					context.getString(R.string.images_device_library),
					Toast.LENGTH_SHORT).show();
		}
	}

	// ============================================================
	// OPTIONS MENU
	// ============================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item counts as handled and does nothing.
		boolean handled = true;
		if (item == null) {
			return handled;
		}

		switch (item.getItemId()) {
		// The action-bar home button closes this screen and returns to the previous one.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
