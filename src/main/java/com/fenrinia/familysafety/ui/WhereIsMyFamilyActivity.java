/*
 * Lists every family device as a row with a check-in button and starts check-ins from those rows.
 * For the current device, askCheckin starts GPS acquisition, returns the device id to the caller
 * through setResult and finishes. For any other device, it shows a confirmation dialog, sends a
 * CheckinRequest, marks the device in pendingCheckins and posts a CheckinStatusTask to the
 * application's worker thread. The static fields are shared across instances: populateFamilyList
 * reads pendingCheckins to label each button, and notifyCheckinSuccess reads currentUserId to name
 * the device in its notification title.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brarinix.fenrinia.api.dataAcquirer.GpsAcquirer;
import com.brarinix.fenrinia.api.exception.ApiException;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.notification.NotificationBuilder;
import com.brarinix.fenrinia.api.notifier.NotificationFactory;
import com.brarinix.fenrinia.api.repository.DeviceRepository;
import com.brarinix.fenrinia.api.repository.SessionInfo;
import com.brarinix.fenrinia.api.service.CheckinHelper;
import com.brarinix.fenrinia.api.service.CheckinRequest;
import com.brarinix.fenrinia.api.service.ServiceProvider;
import com.fenrinia.familysafety.adapters.FamilyMemberAdapter;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.AdHelper;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.gpstracking.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhereIsMyFamilyActivity extends Activity {

    /**
     * Reset to false just before the check-in status task is posted in askCheckin.
     */
    public static boolean checkinPending = false;
    /**
     * Maps a device id to true while its check-in is awaited; populateFamilyList turns a true
     * entry into the waiting label. askCheckin only ever puts true, so entries are not removed
     * here.
     */
    public static Map<String, Boolean> pendingCheckins = new HashMap<String, Boolean>();
    /**
     * Device whose name prefixes the success notification title; starts as an empty string, not
     * null.
     */
    public static String currentUserId = new String();
    
    /**
     * True from onResume until onStop.
     */
    public static boolean visible = false;
    
    /**
     * Created in the constructor; askCheckin cancels it through ZmApplication once onResume has
     * set app.
     */
    private Runnable refreshTask;
    SessionInfo familyRepository;
    
    LinearLayout adLayout;
    AdHelper adHelper;
    
    public ZmApplication app;
    /**
     * Result code given to setResult when the user checks in their own device.
     */
    final int resultCheckin = 10;
    boolean adInitialized = false;
    
    public WhereIsMyFamilyActivity(){
    	 refreshTask = new RefreshTask(this);
    }

    /**
     * Creates the AdHelper and shows the ad at most once per activity instance; adLayout is only
     * set in onCreate, so this must run after it.
     */
    static void loadAd(WhereIsMyFamilyActivity activity) {
        if (!activity.adInitialized) {
            activity.adHelper = new AdHelper(activity, activity);
            activity.adHelper.showAd(activity.adLayout);
            activity.adInitialized = true;
        }
    }

    /**
     * Builds the success notification; the repository is fetched lazily because this static helper
     * may run before populateFamilyList has set it.
     */
    static void notifyCheckinSuccess(WhereIsMyFamilyActivity activity) {
        NotificationBuilder notification = NotificationFactory.create();
        if (activity.familyRepository == null) {
            activity.familyRepository = DeviceRepository.getInstance(activity.getBaseContext());
        }
        notification.setTitle((currentUserId != null ? activity.familyRepository.getDevice(currentUserId).getName() : "") + " "
                + activity.getString(R.string.notification_success_checkin_title));
        notification.setMessage(activity.getString(R.string.notification_sucess_checkin_message));
        notification.setType("device-appnotification");
        // The goToWhereIsMyFamily extra makes a tap on the notification reopen this screen.
        Intent intent = new Intent(ZmApplication.currentContext, WhereIsMyFamilyActivity.class);
        intent.putExtra("goToWhereIsMyFamily", true);
        notification.setIntent(intent);
        notification.show();
    }

    static void notifyCheckinFailure(WhereIsMyFamilyActivity activity) {
        NotificationBuilder notification = NotificationFactory.create();
        notification.setTitle(activity.getString(R.string.notification_fail_checkin_title));
        notification.setMessage(activity.getString(R.string.notification_fail_checkin_message));
        notification.setType("device-appnotification");
        // Only the failure notification carries this tag.
        notification.setTag("checkinStatusNotification");
        Intent intent = new Intent(ZmApplication.currentContext, WhereIsMyFamilyActivity.class);
        intent.putExtra("goToWhereIsMyFamily", true);
        notification.setIntent(intent);
        notification.show();
    }

    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.where_is_my_family);
        
        ActionBarHelper actionBarHelper = new ActionBarHelper(this, this);
		actionBarHelper.setTitle(R.string.where_is_my_family_title);

        // Found before populating so that loadAd can later place the ad in it.
        adLayout = (LinearLayout) findViewById(R.id.llAdmob);

        populateFamilyList();
    }

    /**
     * Appends one row per device to familyMemberLinearLayout without clearing it first, so any
     * repeat call must go through reloadFamilyList. With two devices, where the other device has
     * pendingCheckins true, that row shows the waiting label and the own row shows the
     * check-in-now label.
     */
    final void populateFamilyList() {
        if (familyRepository == null) {
            familyRepository = DeviceRepository.getInstance(getBaseContext());
        }

        List<DeviceInfo> devices = familyRepository.getDevices();
        String myDeviceId = familyRepository.getCurrentDevice().getDeviceId();
        FamilyMemberAdapter adapter = new FamilyMemberAdapter(this, devices);

        LinearLayout layout = (LinearLayout) findViewById(R.id.familyMemberLinearLayout);
        for (int i = 0; i < devices.size(); i++) {
            View view = adapter.getView(i, null, layout);
            layout.addView(view);

            String deviceId = devices.get(i).getDeviceId();

            // A pending entry wins over the own-device test: a false entry falls back to the ask
            // label even for this device.
            if (pendingCheckins.containsKey(deviceId)) {
                boolean result = Boolean.valueOf(pendingCheckins.get(deviceId));
                if (result) {
                    ((Button) view.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.ask_checkin_waiting_button));
                } else {
                    ((Button) view.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.ask_a_checkin_sub));
                }
            } else if (deviceId.equals(myDeviceId))  {
                ((Button) view.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.checkin_now_label));
            } else {
                ((Button) view.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.ask_a_checkin_sub));
            }

            // The fixed 20 is in raw pixels, so the gap between rows varies with screen density.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            int px = 20;
            params.setMargins(0, px, 0, 0);
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		visible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		visible = true;
		
		app = (ZmApplication) getApplication();
        
        // Refreshes application state on every resume, before the delayed ResumeTask runs.
        ZmApplication.refreshState();
        
        Handler handler = new Handler();
	    // ResumeTask runs 200 ms after resume on the main thread's looper.
	    handler.postDelayed(new ResumeTask(this), 200);
	  }

    /**
     * Runs a CheckinHelper immediately and also schedules a LocationUpdateCallback through the
     * application.
     */
    public final void requestLocationUpdate() {
        CheckinHelper checkinHelper = new CheckinHelper(ZmApplication.currentContext);
        checkinHelper.execute();

        ZmApplication zmApp = (ZmApplication) getApplication();
        zmApp.scheduleTask(new LocationUpdateCallback(this));
    }

    public final void askCheckin(DeviceInfo deviceToAsk) {
      if(app != null) {
          ZmApplication.cancelTask(refreshTask);
      }
        
        Runnable checkinTask = new CheckinStatusTask(this);

        DeviceInfo thisDevice = DeviceRepository.getInstance(
                ZmApplication.currentContext).getCurrentDevice();

        // Own device: check in locally with GPS instead of sending a request.
        if (thisDevice.getDeviceId().equals(deviceToAsk.getDeviceId())) {
            GpsAcquirer gpsLogic = new GpsAcquirer(ZmApplication.currentContext,
                    AccountPrefs.getLocationConfig(ZmApplication.currentContext));
            if (gpsLogic.isAvailable()) {
                gpsLogic.start();

                Intent returnItent = new Intent();

                // If the map fragment is already showing, the extra tells the caller to reload it
                // anyway.
                if (Main.currentFragment instanceof MapSliderOptimized) {
                    returnItent.putExtra(
                            "forceFragmentReloadEvenIfItIsOpened", "1");
                }

                returnItent.putExtra("deviceId", thisDevice.getDeviceId());
                setResult(resultCheckin, returnItent);

                finish();
                Toast.makeText(ZmApplication.currentContext,
                        getString(R.string.toast_own_checkin_message),
                        Toast.LENGTH_LONG).show();
            } else {
                // GPS is off, so location settings are opened with request code 3 from the
                // application's current context.
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ((Activity) ZmApplication.currentContext).startActivityForResult(intent,
                        3);
            }
        } else {
            Log.d("CHECKIN",
                    "family's DeviceId:" + deviceToAsk.getDeviceId());
            // Offline requests are not sent; Wi-Fi settings are opened instead.
            if (AccountPrefs.isOnline(ZmApplication.currentContext)) {
                // The device name replaces the |device_name| placeholder in the dialog text.
                String dialogText = getString(R.string.dialog_checkin_message).replace("|device_name|", deviceToAsk.getName());

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WhereIsMyFamilyActivity.this);
                dialogBuilder.setTitle(R.string.dialog_checkin_title);
                dialogBuilder.setMessage(dialogText);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(R.string.dialog_checkin_button, new CheckinDialogListener(this));
                dialogBuilder.show();

                // Marked pending before the request is sent, then the list is rebuilt so the row
                // shows the waiting label.
                pendingCheckins.put(deviceToAsk.getDeviceId(), true);
                reloadFamilyList();

                // An ApiException is only printed; the device stays marked pending.
                try {
					CheckinRequest checkinLogic = ServiceProvider.getCheckinRequest(ZmApplication.currentContext);
                    checkinLogic.setTargetDeviceId(deviceToAsk.getDeviceId());
                    checkinLogic.execute();
                } catch (ApiException e) {
                    e.printStackTrace();
                }

                // While checkinLocked is set, no status task is scheduled. Otherwise the worker
                // thread is started once, if it is still NEW, and the status task is posted 1 s
                // later.
                if (!ZmApplication.checkinLocked) {
                    if (ZmApplication.workerThread.getState() == Thread.State.NEW) {
                        ZmApplication.workerThread.start();
                    }
                    // busy-wait until the worker thread is ready to accept tasks
                    while (!ZmApplication.workerThread.isReady()) {
                    }
                    checkinPending = false;
                    ZmApplication.workerThread.handler.postDelayed(checkinTask, 1000);
                } else {
                    Log.d("CHECKIN", "LOCKED");
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        }
    }

    /**
     * Clears the rows before repopulating so that devices are not listed twice.
     */
    final void reloadFamilyList() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.familyMemberLinearLayout);
        layout.removeAllViews();
        populateFamilyList();
    }

}
