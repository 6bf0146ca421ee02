/*
 * Serves as the launch screen. When a device id exists, it shows the splash layout and,
 * splashDelayMs after the first frame is posted, runs startRunnable. That runnable loads the
 * stored Device for the saved id and opens PasswordScreen when the device's config asks for a
 * password at the start screen, or Main otherwise. Without a device id it opens the terms screen
 * and finishes at once. The splash also finishes when the screen it started returns result 1. The
 * lifecycle hooks notify ZmApplication and AnalyticsTracker.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class SplashScreen extends ZmActivity {
	protected Handler handler;
	private Context context;
	Handler delayHandler;
	Runnable startRunnable;
	private String deviceId = null;
	private Store sessionStore;
	private SharedPreferences prefs;
	private Activity activity;
	private DeviceAccountStatus appState;
	private String pendingMessage = "";
	private SettingsStore apiStore;

	private Device accountInfo;
	private ZmApplication zmApplication;
	/**
	 * Target codes for startTarget: 1 opens PasswordScreen, 2 opens Main.
	 */
	private static final Integer passwordTarget = 1;
	private static Integer mainTarget = 2;

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(SplashScreen.class.getName());
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
		AppUtils.applyStatusBarColor(this);

        context = this;
        activity = this;

        handler = new Handler();
        apiStore = SettingsStoreFactory.create(context);
		prefs = getSharedPreferences("zmFamilyCode", MODE_PRIVATE);
		zmApplication = (ZmApplication) this.getApplication();

        appState = new DeviceAccountStatus(context);

		delayHandler = new Handler();
        startRunnable = new Runnable() {
            public void run() {
                // The store and the saved deviceId are read only when the delay ends, not in
                // onCreate.
                sessionStore = DeviceManager.getStore(context);

				deviceId = apiStore.getValue("deviceId");
				accountInfo = sessionStore.getByKey(deviceId);
				
				// Every condition must hold. For example, "STARTSCREEN" with a hash present opens
				// PasswordScreen, while "startScreen" with no hash goes to Main.
				if (accountInfo.getCfgProperty("usePasswordWhere") != null
						&& accountInfo.getCfgProperty("usePasswordWhere").equalsIgnoreCase("startScreen")
						&& accountInfo.getCfgProperty("usePasswordHash") != null) {
					startTarget(passwordTarget);
					return;
				}
				
				startTarget(mainTarget);
            }
        };

		if(!DeviceAccountStatus.hasNoDeviceId()) {
        	setContentView(R.layout.splash);

			// Posting to the decor view queues the delay behind the view's setup, so the timer
			// starts once the splash layout is attached.
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					delayHandler.postDelayed(startRunnable, splashDelayMs);
				}
			});
		} else {
			// With no device id there is no account to load, so the user goes to the terms screen
			// and the splash closes.
			Intent intent = new Intent(context, SplashTermsActivity.class);
			startActivity(intent);
			finish();
		}
    }

	private void startTarget(Integer target) {
		Intent intent;
		if (target == passwordTarget) {
			intent = new Intent(SplashScreen.this, PasswordScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			Intent intentForMain = getIntent();
			intent = new Intent(SplashScreen.this, Main.class);

			if(intentForMain != null) {
				// Carries the goToWhereIsMyFamily request over from the launching intent; accounts
				// that are not admin or parent also get goToChatScreen.
				if (intentForMain.getBooleanExtra("goToWhereIsMyFamily", false)) {
					intent.putExtra("goToWhereIsMyFamily", true);
				}
			}
			if(!accountInfo.isAdminOrParent()) {
				intent.putExtra("goToChatScreen", true);
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Request code 100 is the one onActivityResult checks to decide whether to finish.
		startActivityForResult(intent, 100);
	}

	/**
	 * Static, so all instances share it; it is true between onResume and onPause.
	 */
	private static boolean resumed2 = false;
    @Override
	public void onResume() {
		super.onResume();
		ZmApplication.onActivityHidden();
		resumed2 = true;
	}

	@Override 
	public void onPause() {
		super.onPause();
		resumed2 = false;
		ZmApplication.onActivityHidden();
	}

    @Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.startSession(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticsTracker.endSession();
		if (zmApplication != null) {
			// Clears the task only when onCreate has stored the application reference.
			ZmApplication.clearTask10001();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Leaving the splash before its delay ends starts no next screen.
		delayHandler.removeCallbacks(startRunnable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 100:
			// Result code 1 from the next screen closes the splash; any other code keeps it in the
			// back stack.
			if (resultCode == 1) {
				finish();
			}
			break;
		}
	}

	/**
	 * Delay in milliseconds, read when the start runnable is posted, so a change takes effect on
	 * the next splash.
	 */
	static int splashDelayMs = 1000;

}
