/*
 * Panic screen: after checking contact permissions and starting a device contact sync, it shows a
 * countdown dialog that vibrates each second. Unless the user cancels, it then builds a panic
 * notification with the stored last location, inserts it and enables sync on a worker thread. A
 * static flag keeps a second launch from opening another countdown while one runs. Without a
 * device id the user is sent to the splash screen instead. The cancel button, cancelling the
 * dialog and the end of the countdown each stop the timer, clear the flag and close the activity.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.BaseNotification;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.DeviceContactSync;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.SplashScreen;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.fonts.FontLoader;

import java.util.Calendar;

public class WidgetDialogPanic extends ZmActivity {

	private Activity activity;
	private Button cancelButton;
	Context context;
	CountDownTimer countDownTimer;
	/**
	 * Countdown length in milliseconds when the "uiPanicCancelTimeout" setting is absent.
	 */
	public int timeoutMillis = 6000;
	/**
	 * Tick interval, also the divisor that turns remaining milliseconds into the seconds shown.
	 */
	public int tickMillis = 1000;
	Dialog panicDialog;
	private Typeface typeface;
	TextView counterView;
	Vibrator vibrator;
	/**
	 * Static, so shared across instances: set when a countdown starts and cleared when it ends or
	 * is cancelled; while set, a new launch finishes at once.
	 */
	public static boolean panicActive = false;

	private DeviceContactSync sessionHelper = null;
	EventRepository messageSender;
	private DeviceAccountStatus panicHelper;
	private ReadingService locationStore;
	private Location lastLocation;
	private SettingsStore settings;
	private ZmApplication app;

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(WidgetDialogPanic.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		super.onCreate(savedInstanceState);
		AppUtils.applyStatusBarColor(this);
		context = WidgetDialogPanic.this;
		activity = this;

		app = (ZmApplication) activity.getApplication();



		// Contacts permissions are required to go on
		if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS) ||
				!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
			// If either contact permission is missing, request both and close; nothing else runs
			// in this launch.
			PermissionHelper.requestContactsPermissions(activity);
			finish();
			return;
		}

		// The sync runs before the panicActive check, so it also starts when a countdown is
		// already active.
		if(sessionHelper == null){
			sessionHelper = new DeviceContactSync(null, context);
			sessionHelper.syncAllDevices(app);
		}

		if (panicActive)  {
			finish();
			return;
		}

		setContentView(R.layout.transparent_screen);


		panicHelper = new DeviceAccountStatus(context);
		settings = SettingsStoreFactory.create(context);
		messageSender = EventRepositoryFactory.create(context);
		locationStore = ReadingServiceFactory.create(context);

		typeface = FontLoader.loadTypeface(5, context);

		LocationEngine locationEngine =  new LocationEngine(context, AppUtils.createActivityRecognitionIntent(context));
		// One-shot fix request; the coordinates sent later come from the stored reading read
		// below.
		locationEngine.acquireLocationOnce();
		Log.e("DevWidgetPanic","Log 1");
		if (!DeviceAccountStatus.hasNoDeviceId()) {

			panicActive = true;

			// Captured once; sendPanicMessage attaches it when the countdown ends.
			lastLocation = locationStore.getReadingByKey(settings.getValue("deviceId")).getLocation();
			if (panicDialog == null) {
				panicDialog = new Dialog(this, R.style.ThemeDialogCustomZM);
			}

			panicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			panicDialog.setContentView(R.layout.dialog_panic);
			panicDialog.setCanceledOnTouchOutside(true);


			cancelButton = (Button) panicDialog.findViewById(R.id.btnPanicCancel);
			counterView = (TextView) panicDialog.findViewById(R.id.tvPanicCounter);
			vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

			TextView tvPanic = (TextView) panicDialog.findViewById(R.id.tvPanic);
			TextView tvSendAlert = (TextView) panicDialog.findViewById(R.id.tvSendAlert);

			counterView.setTypeface(typeface);
			cancelButton.setTypeface(typeface);
			tvPanic.setTypeface(typeface);
			tvSendAlert.setTypeface(typeface);


			// Configured seconds are converted with one extra second: a value of 5 gives (5 + 1) *
			// 1000 = 6000 ms. A non-numeric value makes parseLong throw.
			long myTimeout = timeoutMillis;

			String settimeoutMillis = SettingsStoreFactory.create(context).getValue("uiPanicCancelTimeout");
			if (settimeoutMillis != null) {
				myTimeout = (Long.parseLong(settimeoutMillis) + 1L) * 1000L;
			}

			this.countDownTimer =
					new CountDownTimer(myTimeout, tickMillis) {
						@Override
						public void onTick(long millisUntilFinished) {
							// Integer division: 4500 ms left shows "4".
							counterView.setText("" + millisUntilFinished / tickMillis);
							vibrator.vibrate(100);
						}

						@Override
						public void onFinish() {
							counterView.setText("0");
							// The message is inserted before sync is enabled on the worker thread.
							sendPanicMessage();

							// post message
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									// Prepares a Looper so code on this thread can create
									// Handlers; loop() is never called, so the thread ends once
									// setSyncEnabled returns.
									Looper.prepare();
									messageSender.setSyncEnabled(true);
								}
							});
							thread.setName(WidgetDialogPanic.this.getClass().getName() + "-SendPanicMessage");
							thread.start();

							Toast.makeText(
									context,
									R.string.message_sent,
									Toast.LENGTH_LONG).show();

							countDownTimer.cancel();
							panicActive = false;
							finish();
						}
					};
			countDownTimer.start();



			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					countDownTimer.cancel();

					panicActive = false;
					finish();

				}
			});


			panicDialog.setCancelable(true);
			panicDialog.show();

			// Cancelling, including a touch outside the dialog, stops the timer so no message is
			// sent.
			panicDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					countDownTimer.cancel();
					panicActive = false;
					finish();
				}
			});

		} else {
			// Without a device id no countdown starts and panicActive stays unchanged.
			Intent i = new Intent(context, SplashScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(i);
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "panicDialog_actSelf");

	}

	@Override
	protected void onStop() {
		super.onStop();
		// dismiss does not invoke the cancel listener, so the countdown keeps running and can
		// still send the message after the activity stops.
		if (panicDialog != null && panicDialog.isShowing())
			panicDialog.dismiss();
		AnalyticsTracker.endSession();

	}



	/**
	 * Builds the notification with its creation time in Unix seconds, the "uiPanicMessage" setting
	 * or the default text, and fixed title, url, severity and place values, then inserts it
	 * through messageSender.
	 */
	public final void sendPanicMessage() {
		Notification3 message = new Notification3();
		((BaseNotification) message).setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));

		String msg3 = SettingsStoreFactory.create(context.getApplicationContext()).getValue("uiPanicMessage");
		if (msg3 == null) {
			msg3 = context.getString(R.string.default_panic_message);
		}
		message.setMessage(msg3);
		message.setTitle(context.getString(R.string.default_panic_title));
		message.setUrl("n");
		message.setSeverity("panic");
		message.setPlace("device-messenger");

		message.addOtherDevices(context.getApplicationContext());

		// With no stored location the message carries no coordinates.
		if (this.lastLocation != null) {
			message.setReading(Double.valueOf(lastLocation.getLatitude()),
					Double.valueOf(lastLocation.getLongitude()));
		}

		messageSender.insert(message);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Both onResume and onPause report the activity as hidden.
		ZmApplication.onActivityHidden();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.onActivityHidden();
	}



}
