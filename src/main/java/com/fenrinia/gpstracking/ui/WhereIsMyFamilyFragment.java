/*
 * Lists every device in the device store as a card with a check-in button and reacts to check-in
 * events. setupFamilyList builds one card per device through FamilyMemberAdapter. It labels each
 * card's button from CheckinPoller.pendingDevices and whether the device is the phone's own. The
 * adapter reports back through messageHandler and two callbacks: one opens the map slider for the
 * own device with a check-in request, the other opens the system Wi-Fi settings. Cards are rebuilt
 * by clearing the container and running setupFamilyList again, after poller messages, a map-mode
 * change seen on un-hide, or a finished sync. loadingView is hidden by onPrimaryAction and shown
 * by onSecondaryAction.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ActiveAppSynchronizer;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.FamilyMemberAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.List;

public class WhereIsMyFamilyFragment extends com.fenrinia.gpstracking.app.ZmFragment implements InviteCallback {

    private Context context;
    private SettingsStore settings;
    /**
     * Map-mode setting seen at creation or at the last reload, compared with the current setting
     * on every hide or un-hide.
     */
    private String lastMapMode = null;
    /**
     * Static flag, true after onResume or an un-hide and false after onStop or a hide, so other
     * code can read it without an instance.
     */
    public static boolean isShowing;
    public ZmApplication app;
    private FamilyMemberAdapter familyAdapter;
    private Activity activity;

    private View rootView;
    final int requestCode = 10;
    private AdManager adBanner;
    private boolean adLoaded = false;
    /**
     * Only a cancelled result for this code resets the screen in onActivityResult.
     */
    private int wifiRequestCode = 11;
    private LinearLayout adHolder;
    private LinearLayout adContainer;
    private LinearLayout loadingView;
    /**
     * Fetched on the first setupFamilyList and reused after that; messageHandler also looks
     * devices up in it.
     */
    Store deviceStore;

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.where_is_my_family, container, false);

        context = getActivity();
        settings = SettingsStoreFactory.create(context);
        activity = getActivity();

        app = (ZmApplication) activity.getApplication();
        adContainer = (LinearLayout) rootView.findViewById(R.id.llAdmob);
        adHolder = (LinearLayout) rootView.findViewById(R.id.llAdholder);
        loadingView = (LinearLayout) rootView.findViewById(R.id.llLoadProfile);


        if (settings != null) {
            // The mode is read once here; onHiddenChanged compares later values against it.
            lastMapMode = settings.getValue("uiMainMapMode");
        }

        // Cards are built here, before the fragment resumes.
        setupFamilyList();
        return rootView;
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(WhereIsMyFamilyFragment.class.getName());
    }

    @Override
    public void onPrimaryAction() {
        // Does nothing before onCreateView; the overlay is hidden only if isShown reports it, and
        // its ancestors, as visible.
        if (loadingView == null) {
            return;
        }
        if (loadingView.isShown()) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSecondaryAction() {
        if (loadingView == null) {
            return;
        }
        // Shows the loading overlay; onPrimaryAction hides it again when the work ends.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Wi-Fi request is handled, and only a cancelled result resets the screen.
        if (requestCode == wifiRequestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                resetFamilyScreen();
            }
        }
    }

    public void resetFamilyScreen() {
        onPrimaryAction();
        // Clears the static CheckinPoller.polling flag and the adapter's checkinRequested flag
        // along with the overlay.
        CheckinPoller.polling = false;
        familyAdapter.checkinRequested = false;
    }

    private void setupFamilyList() {

        if (deviceStore == null) {
            deviceStore = DeviceManager.getStore(context);
        }
        final List<Device> devices = deviceStore.getAll();
        // The own device's id decides which card gets the "check in now" label.
        String ownDeviceId = deviceStore.getDevice().getDeviceId();

        // A new adapter is created on every rebuild, so the handler and both callbacks are
        // attached again each time.
        familyAdapter = new FamilyMemberAdapter(getActivity(), this, context, devices);
        final Activity hostActivity = getActivity();

        familyAdapter.setHandler(messageHandler);


        familyAdapter.setRefreshCallback(new Runnable() {
            @Override
            public void run() {
                // Reads the store through the application context rather than through the
                // fragment.
                android.content.Context appContext = com.fenrinia.gpstracking.general.ZmApplication.appContext;
                Store devStore = DeviceManager.getStore(appContext);

                Device ownDevice = devStore.getDevice();
                ((Main) activity).setSelectedDevice(ownDevice);
                // The requestedCheckIn extra is set on the activity's intent before the map slider
                // is opened.
                activity.getIntent().putExtra("requestedCheckIn", true);
                ((Main) activity).openFragment(new MapSliderFragment(), false);
                android.widget.Toast.makeText(appContext, getString(R.string.toast_own_checkin_message), Toast.LENGTH_LONG).show();

                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPrimaryAction();
                    }
                });
            }
        });

        familyAdapter.setCompletionCallback(new Runnable() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onPrimaryAction();
                    }
                });

                // Opens the system Wi-Fi settings through the activity captured when the list was
                // built.
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                hostActivity.startActivity(intent);
            }
        });


        LinearLayout familyMemberLinearLayout = (LinearLayout) rootView.findViewById(R.id.familyMemberLinearLayout);

        // One card per device, in store order, with no view reused, since getView always receives
        // null.
        for (int count = 0; count < devices.size(); count++) {
            View convertView = familyAdapter.getView(count, null, familyMemberLinearLayout);
            familyMemberLinearLayout.addView(convertView);

            String deviceId = devices.get(count).getDeviceId();
            // Label rules: a pending value of true shows the waiting text, false shows "ask"; a
            // device with no entry shows "check in now" if it is the own device, and "ask"
            // otherwise.
            if (CheckinPoller.pendingDevices.containsKey(deviceId)) {
                Boolean pending = CheckinPoller.pendingDevices.get(deviceId);
                if (pending) {
                    ((Button) convertView.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.ask_checkin_waiting_button));
                } else {
                    ((Button) convertView.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.ask_a_checkin_sub));
                }
            } else {
                if (deviceId.equals(ownDeviceId)) {
                    ((Button) convertView.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.checkin_now_label));
                } else {
                    ((Button) convertView.findViewById(R.id.btnAskCheckin)).setText(getString(R.string.ask_a_checkin_sub));
                }
            }

            // Set spacing between cards
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.getLayoutParams();
            // setMargins takes pixels, so each card gets a 20 px top gap.
            params.setMargins(0, 20, 0, 0);
            convertView.setLayoutParams(params);
            convertView.requestLayout();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the isShowing flag changes on hide; on un-hide the screen state, drawer menu and
        // toolbar title are refreshed.
        if (hidden) {
            isShowing = false;
        } else {
            app.setLocationState(18);
            ((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
            ((Main) activity).updateToolbarTitle();
            isShowing = true;
        }

        if (settings != null && familyAdapter != null) {
            String currentMapMode = settings.getValue("uiMainMapMode");

            // With no previous mode, only a mode other than "map" counts as a change
            boolean modeChanged = (currentMapMode != null && lastMapMode != null) ? !currentMapMode.equals(lastMapMode) :
                    !(lastMapMode != null || currentMapMode == null || currentMapMode.equals("map"));

            if (modeChanged) {
                // The new mode is stored before reloading so that the same value does not trigger
                // another reload.
                lastMapMode = currentMapMode;
                reloadFamily();
            }
        }
    }

    @Override
    public void onStart() {
        // The analytics session starts before the superclass onStart.
        AnalyticsTracker.startSession(getActivity());
        AnalyticsTracker.logEvent("open", "whereIsMyFamily_actSelf");
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
        // Clears the application's ad tasks so that later ad toggles do not reach this stopped
        // fragment's views.
        ZmApplication.setHideAdTask(null);
        ZmApplication.setShowAdTask(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isVisible()) {
            app.setLocationState(18);
            ((Main) activity).getToolbarFactory().getDrawerToggle().refreshMenu();
            ((Main) activity).updateToolbarTitle();
        }

        AppUtils.hideKeyboardForActivity(activity);
        isShowing = true;
        // app is reassigned from the application context cast to ZmApplication.
        app = (ZmApplication) getActivity().getApplicationContext();
        ZmApplication.onActivityHidden();
        // Loads the banner 200 ms after resume, once per instance, guarded by adLoaded.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!adLoaded) {
                    adBanner = new AdManager(context, getActivity());
                    adBanner.showBannerAd(adContainer);
                    adLoaded = true;
                }
            }
        }, 200);

        ZmApplication.setHideAdTask(hideAdRunnable);
        ZmApplication.setShowAdTask(showAdRunnable);


    }

    private Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Showing restores both adHolder and adContainer, while hiding affects only adContainer.
     */
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adHolder != null) {
                adHolder.setVisibility(View.VISIBLE);
            }
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Starts a sync on a background thread, then registers a finish task that clears the cards and
     * builds them again.
     */
    public void refreshFamily() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        new ActiveAppSynchronizer(com.fenrinia.gpstracking.general.ZmApplication.appContext).triggerSync();
                        getActivity().getApplicationContext();
                        com.fenrinia.gpstracking.general.ZmApplication.setSyncFinishedTask(new Runnable() {
                            public void run() {
                                LinearLayout familyLayout = (LinearLayout) rootView.findViewById(R.id.familyMemberLinearLayout);
                                familyLayout.removeAllViews();
                                setupFamilyList();
                            }
                        });
                    }
                }
        ).start();
    }

    /**
     * Created with the no-argument Handler, so it handles messages on the looper of the thread
     * that constructs the fragment.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // A start message with a non-blank deviceId shows the check-in dialog for that device
            // and rebuilds the cards; a blank id is ignored.
            if (msg.what == CheckinPoller.MSG_START) {
                try {
                    String deviceId = b.getString("deviceId");
                    if (!deviceId.trim().isEmpty()) {
                        Device device = deviceStore.getByKey(deviceId);
                        buildCheckinDialog(device, context).show();
                        reloadFamily();
                    }
                } catch (Exception ex) {
                }
            } else if (msg.what == CheckinPoller.MSG_DONE) {
                // A done message only rebuilds the cards.
                reloadFamily();
            }
        }
    };

    private void reloadFamily() {
        // Rebuilds only while an activity and its window decor view exist, then hides the loading
        // overlay.
        if (getActivity() != null && getActivity().getWindow().getDecorView() != null) {
            LinearLayout familyLayout = (LinearLayout) rootView.findViewById(R.id.familyMemberLinearLayout);
            familyLayout.removeAllViews();
            setupFamilyList();
            onPrimaryAction();
        }
    }

    /**
     * Replaces the "|device_name|" placeholder with the device's name and returns the builder for
     * the caller to show; the only button just dismisses the dialog.
     */
    public static androidx.appcompat.app.AlertDialog.Builder buildCheckinDialog(Device device, Context context) {
        String msg = context.getString(R.string.dialog_checkin_message).replace("|device_name|", device.getName());

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.dialog_checkin_title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(
                R.string.dialog_checkin_button,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                });

        return alertDialogBuilder;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Null or empty permission and result arrays are ignored.
        if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {

            // Request 5001 places the call once for each granted CALL_PHONE entry among the
            // requested permissions.
            if (requestCode == 5001) {
                String callPermission = android.Manifest.permission.CALL_PHONE;

                // The loop stops at the shorter of the two arrays.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (permissions[i].equalsIgnoreCase(callPermission)
                            && grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        familyAdapter.callMember();
                    }
                }
            }
        }
    }
}
