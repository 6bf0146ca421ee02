package com.fenrinia.familysafety.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brarinix.fenrinia.api.dataAcquirer.DataAcquirer;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.device.DeviceRepository;
import com.brarinix.fenrinia.api.device.SessionInfo;
import com.brarinix.fenrinia.api.settings.InviteRecord;
import com.brarinix.fenrinia.api.settings.InviteStore;
import com.brarinix.fenrinia.api.util.TimeUtils;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.SessionManager;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.familysafety.ui.factory.ActionBarState;
import com.fenrinia.familysafety.ui.payment.PaymentDialog;
import com.fenrinia.familysafety.ui.payment.PaymentState;
import com.fenrinia.gpstracking.R;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Main screen host. It swaps fragments tagged by their simple class name, routes Back through
 * navigateTo and keeps the selected device. currentFragment is static, so every instance shares
 * it, and onStop clears it.
 */
public class Main extends FragmentActivity implements Observer {
    public static Fragment currentFragment;

    private static SessionInfo deviceStore;
    private FragmentActivity activity;
    private ActionBarHelper navigator;

    Context context;
    public ZmApplication app;
    SessionManager sessionManager;

    Bundle intentExtras;
    InviteRecord preferences;
    private int whereIsMyFamilyRequestCode = 10;

    int counter;
    Long lastAlertTime;
    public PaymentDialog paymentDialog;
    private DeviceInfo selectedDevice;
    private boolean initialized = false;

    // Stores the current time as the moment the alerts were last read
    static void saveLastAlertReadTime(Main main) {
        if (main.preferences != null) {
            // Stored as a decimal string because the preference store holds string values.
            int now = TimeUtils.toTimestamp(Calendar.getInstance());
            main.preferences.setValue("uiLastAlertOccurReadTime", "" + now);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        app = (ZmApplication) getApplication();
        // Runs before any fragment or helper below reads from app.
        app.initialize();
        setContentView(R.layout.content_frame);

        preferences = InviteStore.getInstance(context);
        deviceStore = DeviceRepository.getInstance(context);

        navigator = new ActionBarHelper(Main.this, context, 0);

        DataAcquirer da = new DataAcquirer(context, AccountPrefs.getAccount(context));
        da.start();

        // The "goToWhereIsMyFamily" extra opens the family screen straight away, and its result
        // comes back through onActivityResult.
        if (getIntent().getBooleanExtra("goToWhereIsMyFamily", false)) {
            Intent intent = new Intent(Main.this, WhereIsMyFamilyActivity.class);
            startActivityForResult(intent, whereIsMyFamilyRequestCode);
        }
    }

    public final ActionBarHelper getNavigator() {
        return navigator;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mniSettings:
                // The listener needs a View, so a fresh one is passed in. No real view is behind
                // it.
                settingsClickListener.onClick(new View(context));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final Fragment findCurrentFragment() {
        Fragment cf = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Fragments are tagged with their simple class name, so that is the lookup key.
            String currentFragmentTag = "";
            if (currentFragment != null)
                currentFragmentTag = currentFragment.getClass().getSimpleName();
            cf = fragmentManager.findFragmentByTag(currentFragmentTag);
        }
        // Falls back to a new timeline fragment, so this never returns null.
        if (cf == null) {
            cf = new MapTimelineFragment();
        }
        return cf;
    }

    @Override
    public void onResume() {
        super.onResume();
        intentExtras = getIntent().getExtras();
        // Forgets the current fragment so the top back-stack fragment is shown again. This only
        // happens on the first pass through the guarded block below.
        if (intentExtras != null && intentExtras.containsKey("forceOnResume") && intentExtras.getBoolean("forceOnResume")) {
            currentFragment = null;
        }
        ZmApplication.mainActive = true;
        ZmApplication.onMainResumed();
        sessionManager = new SessionManager(context, activity);
        sessionManager.start();
        // The initialized guard keeps fragment setup and the delayed startup task to once per
        // instance, and only after the account check passes.
        if (!initialized && AccountPrefs.checkAccount(context, Main.this, true, 1001)) {
            if (currentFragment == null) {
                Fragment topBackStackFragment = findTopBackStackFragment();
                if (topBackStackFragment == null) {
                    topBackStackFragment = new MapTimelineFragment();
                }
                showFragment(topBackStackFragment);
            }

            // Posts to the main thread's looper and runs 500 ms later.
            new Handler().postDelayed(new StartupRunnable(this), 500);

            initialized = true;

            setResult(1);
        }
    }

    public final void setSelectedDevice(DeviceInfo deviceInfo) {
        // Null means "select my own device". The chosen id is saved under "selectedDevice" so a
        // later getSelectedDevice can restore it.
        if (deviceInfo == null) {
            this.selectedDevice = app.getOwnDevice();
        } else {
            this.selectedDevice = deviceInfo;
        }

        if (preferences != null) {
            preferences.setValue("selectedDevice", selectedDevice.getDeviceId());
        }
    }

    public final DeviceInfo getSelectedDevice() {
        if (selectedDevice != null) {
            return selectedDevice;
        } else {
            // Falls back to the own device when no id is stored or the stored id is not in the
            // device store.
            String selectedDeviceId = preferences.getValue("selectedDevice");
            if (selectedDeviceId == null) {
                selectedDevice = app.getOwnDevice();
            } else {
                DeviceInfo selectedDeviceStore = deviceStore.getDevice(selectedDeviceId);
                if (selectedDeviceStore == null) {
                    selectedDevice = app.getOwnDevice();
                } else {
                    selectedDevice = selectedDeviceStore;
                }
            }
            return selectedDevice;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        ActionBarState state = navigator.getState();

        if (state != null) {
            state.close();
        }
        ZmApplication.onMainPaused();
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public final void showFragment(Fragment fragment) {
        if (fragment == null) return;
        // Posts to the UI thread, so callers may invoke this from any thread.
        activity.runOnUiThread(new ShowFragmentRunnable(this, fragment));
    }

    public final void reloadSlider(MapSliderOptimized fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Refreshes only an instance that is already attached under its class-name tag. The
            // argument only supplies that tag.
            MapSliderOptimized mso = (MapSliderOptimized) fragmentManager.findFragmentByTag(fragment.getClass().getSimpleName());
            if (mso != null) {
                mso.refresh();
            }
        }
    }

    public final void reloadTimeline(MapTimelineFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            MapTimelineFragment mso = (MapTimelineFragment) fragmentManager.findFragmentByTag(fragment.getClass().getSimpleName());
            if (mso != null) {
                mso.refresh();
            }
        }
    }

    final public void navigateTo(Fragment fragment, Boolean forceRefresh) {
        if (fragment == null) return;

        // With no tracked fragment, the top of the back stack counts as current.
        if (currentFragment == null) {
            currentFragment = findTopBackStackFragment();
        }
        // close app
        if (currentFragment == null && fragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")) {
            finish();
        } else if (currentFragment == null) {
            if (navigator.isMenuOpen()) {
                navigator.closeMenu();
            }
            if (navigator.getState().isOpen()) {
                // The open state is closed first and the fragment is shown after that.
                navigator.getState().closeAndRun(new ShowFragmentWhenReady(this, fragment));
            } else {
                showFragment(fragment);
            }
        } else if (currentFragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")
                && fragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")) {
            if (navigator.getState().isOpen()) {
                navigator.getState().close();
            } else if (navigator.isMenuOpen()) {
                navigator.closeMenu();
            } else {
                finish();
            }
        } else if (currentFragment.getClass().getSimpleName().equalsIgnoreCase(
                fragment.getClass().getSimpleName())) {
            // The same fragment type is rebuilt only when forceRefresh is set. Otherwise this only
            // closes one open layer.
            if (forceRefresh) {
                showFragment(fragment);
            }
            if (navigator.getState().isOpen()) {
                navigator.getState().close();
            } else if (navigator.isMenuOpen()) {
                navigator.closeMenu();
            }
        } else {
            if (navigator.isMenuOpen()) {
                navigator.closeMenu();
            }
            if (navigator.getState().isOpen()) {
                navigator.getState().closeAndRun(new ShowFragmentWhenCleared(this, fragment));
            } else {
                showFragment(fragment);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on the first key-down and tracked. Repeats and canceled presses then do
        // not trigger navigation on key-up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // Back always aims at the timeline. navigateTo decides whether that closes a layer,
            // switches fragments or exits.
            navigateTo(new MapTimelineFragment(), false);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public View.OnClickListener settingsClickListener = new SettingsClickListener(this);

    public final void setPaymentDialog(PaymentDialog dialog) {
        paymentDialog = dialog;

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Billing results are forwarded only while the payment dialog is showing and its state is
        // active.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            PaymentState triggle = paymentDialog.getPaymentState();
            if (triggle.isActive() && triggle.getBillingHelper() != null) {
                triggle.getBillingHelper().handleActivityResult(requestCode, resultCode, data);
            }
        }

        if (resultCode == this.whereIsMyFamilyRequestCode) {
            Bundle extras = data.getExtras();
            if (!extras.containsKey("deviceId")) {
                return;
            }
            Boolean forceFragmentReloadEvenIfItIsOpened = false;
            if (extras.containsKey("forceFragmentReloadEvenIfItIsOpened")) {
                forceFragmentReloadEvenIfItIsOpened = true;
            }
            String deviceId = extras.getString("deviceId");
            DeviceInfo deviceInfo = deviceStore.getDevice(deviceId);
            // Posted to the decor view, so the selection runs after this result callback has
            // returned.
            getWindow().getDecorView().post(
                    new SelectDeviceRunnable(this, deviceInfo, forceFragmentReloadEvenIfItIsOpened));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final Fragment findTopBackStackFragment() {
        Fragment fragment;
        // Returns null when the back stack is empty. Otherwise it returns the fragment tagged with
        // the top entry's name.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            fragment = null;
        } else {
            String backStackFragmentTag = getSupportFragmentManager()
                    .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            fragment = getSupportFragmentManager().findFragmentByTag(backStackFragmentTag);
        }
        return fragment;
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActionBarState state = navigator.getState();
        if (state != null) {
            state.close();
        }

        currentFragment = null;
        sessionManager.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.onMainDestroyed();
    }
}
