/*
 * Hosts the app's main screen: it picks the first fragment when the activity resumes, turns launch
 * extras into a target screen, and keeps the Back key and drawer in step with fragment changes.
 * Every show or open call passes through navigateTo, which compares the requested fragment with
 * the current one and then shows it, closes the drawer or finishes the activity. The selected
 * device is cached in a field and also persisted in the settings store, so a new instance can
 * restore it. onCreate must run first, because it creates the settings store, device manager and
 * toolbar manager that the later methods use.
 */
package com.fenrinia.gpstracking.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.settings.SettingsScreen;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Main screen host. It swaps fragments tagged by their simple class name (ZmActivity's
 * openFragment, into content_frame), routes Back through navigateTo and keeps the selected device.
 * The current fragment is ZmActivity's static currentFragment; onStop clears it.
 */
public class Main extends ZmActivity implements Observer, InviteCallback {

    /**
     * Static, so every Main instance shares it; onCreate reassigns it to the instance for the
     * current context.
     */
    private static DeviceManager deviceStore;
    private FragmentActivity activity;
    private ToolbarManager navigator;

    Context context;
    public ZmApplication app;
    public ZmApplication zmApplication;

    Bundle intentExtras;
    SettingsStore preferences;

    int counter;
    Long lastAlertTime;
    private Device selectedDevice;
    private Reading pendingAlert;
    private ProgressDialog loading;
    /**
     * Set once onResume has chosen the first fragment and routed the launch extras; it is never
     * cleared, so each instance does this only once.
     */
    private boolean initialized = false;

    // Stores the current time as the moment the alerts were last read
    static void saveLastAlertReadTime(Main main) {
        // With no settings store yet, the call does nothing. Otherwise the time is saved as a
        // decimal string of Unix seconds.
        if (main.preferences != null) {
            long now = ApiUtils.toUnixSeconds(Calendar.getInstance());
            main.preferences.setValue("uiLastAlertOccurReadTime", "" + now);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        app = (ZmApplication) getApplication();
        zmApplication = app;
        // The layout is set before the ToolbarManager is built.
        setContentView(R.layout.content_frame);

        preferences = SettingsStoreFactory.create(context);
        deviceStore = DeviceManager.getInstance(context);

        navigator = new ToolbarManager(Main.this, context, 0);

        app.restartLocationAcquirer();

        // A launch intent carrying needAlertSync makes the alert repository commit as soon as the
        // screen is created.
        if (getIntent().getBooleanExtra("needAlertSync", false)) {
            AlertRepository.getInstance(context).commit();
        }
    }

    @Override
    public String getScreenName() {
        // The lookup key is the fully qualified class name, not the simple name used for fragment
        // tags.
        return ScreenNames.screenNames.get(Main.class.getName());
    }

    public final ToolbarManager getNavigator() {
        return navigator;
    }

    public final ToolbarManager getToolbarFactory() {
        return navigator;
    }

    public final ToolbarManager getFragmentFactory() {
        return navigator;
    }

    public final ToolbarManager getNavigation() {
        return navigator;
    }

    public final ToolbarManager getNavigationManager() {
        return navigator;
    }

    public final ToolbarManager getMenu() {
        return navigator;
    }

    public final ToolbarManager getSideMenu() {
        return navigator;
    }

    public final ToolbarManager getTabs() {
        return navigator;
    }

    /**
     * Re-reads the toolbar menu and the drawer, after the shown fragment or the devices changed.
     */
    public final void updateToolbarTitle() {
        navigator.refresh();
    }

    public final void updateTitle() {
        updateToolbarTitle();
    }

    public final void updateToolbar() {
        updateToolbarTitle();
    }

    public final void refreshNavigation() {
        updateToolbarTitle();
    }

    public final void syncNavigation() {
        updateToolbarTitle();
    }

    public final void refreshViews() {
        updateToolbarTitle();
    }

    public final void refreshMenu() {
        updateToolbarTitle();
    }

    /**
     * Routes the goTo… extras that notifications and the sign-up screens send, once the first
     * fragment is shown.
     */
    private void openRequestedScreen(Bundle extras) {
        if (extras == null) return;
        // The checks run in a fixed order and only the first true flag acts. For example, an
        // intent with both goToChatScreen and goToSmsHistory opens only the chat screen.
        if (extras.getBoolean("goToWhereIsMyFamily", false)) {
            openFragment(new WhereIsMyFamilyFragment(), false);
        } else if (extras.getBoolean("goToChatScreen", false)) {
            openFragment(new NewMessagesFragment(), false);
        } else if (extras.getBoolean("goToCallsHistory", false)) {
            // HistoryFragment reads the selectedHistoryScreen extra from the activity intent (2
            // for calls, 1 for SMS). It is opened with forceRefresh so that a HistoryFragment
            // already on screen is shown again with the new tab.
            getIntent().putExtra("selectedHistoryScreen", 2);
            openFragment(new HistoryFragment(), true);
        } else if (extras.getBoolean("goToSmsHistory", false)) {
            getIntent().putExtra("selectedHistoryScreen", 1);
            openFragment(new HistoryFragment(), true);
        } else if (extras.getBoolean("goToFamilyPermission", false)) {
            openFragment(new FamilyPermissionFragment(), false);
        } else if (extras.getBoolean("goToNoteDetails", false)) {
            // Note details open as a separate activity rather than a fragment, so the extra
            // noteKey is forwarded on the new intent.
            Intent intent = new Intent(context, NoteDetailsActivity.class);
            intent.putExtra("noteKey", extras.getString("noteKey"));
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /** The shown fragment's toolbar items (panic, agenda, family permissions, support) get their actions. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        navigator.updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mniSettings:
                startActivity(new Intent(context, SettingsScreen.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final ZmFragment getCurrentFragment() {
        return currentFragment;
    }

    public final ZmFragment getTopFragment() {
        Fragment top = findTopBackStackFragment();
        return top instanceof ZmFragment ? (ZmFragment) top : null;
    }

    public final Fragment findCurrentFragment() {
        Fragment cf = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // With no current fragment, the lookup runs with an empty tag. If nothing matches, a
            // new MapTimelineFragment is returned that has not been added to the fragment manager.
            String currentFragmentTag = "";
            if (currentFragment != null)
                currentFragmentTag = currentFragment.getClass().getSimpleName();
            cf = fragmentManager.findFragmentByTag(currentFragmentTag);
        }
        if (cf == null) {
            cf = new MapTimelineFragment();
        }
        return cf;
    }

    @Override
    public void onResume() {
        super.onResume();
        intentExtras = getIntent().getExtras();
        // forceOnResume drops the remembered fragment, so the back stack decides what is shown. It
        // only matters before initialized is set.
        if (intentExtras != null && intentExtras.containsKey("forceOnResume") && intentExtras.getBoolean("forceOnResume")) {
            currentFragment = null;
        }
        ZmApplication.activityResumed();
        // The initialized guard keeps fragment setup to once per instance.
        if (!initialized) {
            if (currentFragment == null) {
                Fragment topBackStackFragment = findTopBackStackFragment();
                if (topBackStackFragment == null) {
                    topBackStackFragment = new MapTimelineFragment();
                }
                // The back-stack top is preferred so that a recreated activity keeps its screen.
                // The timeline is used only when the stack is empty.
                showFragment(topBackStackFragment);
            }
            openRequestedScreen(intentExtras);
            // These flags are removed from the activity intent after routing, so a later instance
            // started with the same intent does not open the same screen again.
            for (String key : new String[]{"goToWhereIsMyFamily", "goToChatScreen", "goToCallsHistory",
                    "goToSmsHistory", "goToFamilyPermission", "goToNoteDetails"}) {
                getIntent().removeExtra(key);
            }

            initialized = true;

            // Result code 1 is set once, on first resume, for whoever started this activity for a
            // result.
            setResult(1);
        }
    }

    public final void setSelectedDevice(Device deviceInfo) {
        if (deviceInfo == null) {
            // A null argument means the user's own device. The chosen device's id is then
            // persisted, so getSelectedDevice can restore it later.
            this.selectedDevice = app.getOwnDevice();
        } else {
            this.selectedDevice = deviceInfo;
        }

        if (preferences != null) {
            preferences.setValue("selectedDevice", selectedDevice.getDeviceId());
        }
    }

    /**
     * Resolution order: the cached field, then the persisted id looked up in the device manager,
     * then the own device. An id for a device the manager no longer knows falls back to the own
     * device. preferences is used without a null check, so onCreate must have run.
     */
    public final Device getSelectedDevice() {
        if (selectedDevice != null) {
            return selectedDevice;
        } else {
            String selectedDeviceId = preferences.getValue("selectedDevice");
            if (selectedDeviceId == null) {
                selectedDevice = app.getOwnDevice();
            } else {
                Device selectedDeviceStore = deviceStore.getDevice(selectedDeviceId);
                if (selectedDeviceStore == null) {
                    selectedDevice = app.getOwnDevice();
                } else {
                    selectedDevice = selectedDeviceStore;
                }
            }
            return selectedDevice;
        }
    }


    public final void setPendingAlert(Reading reading) {
        pendingAlert = reading;
    }

    public final Reading getPendingAlert() {
        return pendingAlert;
    }

    /**
     * The "selected reading" and the "pending alert" are the same field.
     */
    public final void setSelectedReading(Reading reading) {
        setPendingAlert(reading);
    }

    public final Reading getSelectedReading() {
        return getPendingAlert();
    }

    /** Shows the loading indicator. */
    @Override
    public void onSecondaryAction() {
        // The dialog is created once and then reused. It is not cancelable, so only
        // onPrimaryAction or onDestroy dismisses it.
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading));
            loading.setCancelable(false);
        }
        loading.show();
    }

    /** Hides the loading indicator. */
    @Override
    public void onPrimaryAction() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    public final void showLoading() {
        onSecondaryAction();
    }

    public final void hideLoading() {
        onPrimaryAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.activityPaused();
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public final void showFragment(Fragment fragment) {
        // Only ZmFragment instances are shown; any other Fragment is silently ignored. The
        // single-argument openFragment belongs to ZmActivity and does the actual swap, so this
        // path does not loop back into navigateTo.
        if (fragment instanceof ZmFragment) openFragment((ZmFragment) fragment);
    }

    public final void openFragment(ZmFragment fragment, Boolean forceRefresh) {
        navigateTo(fragment, forceRefresh);
    }

    public final void showFragment(ZmFragment fragment, Boolean forceRefresh) {
        openFragment(fragment, forceRefresh);
    }

    public final void showFragment(ZmFragment fragment, Boolean forceRefresh, Bundle args) {
        openFragmentWithExtras(fragment, forceRefresh, args);
    }

    public final void addFragment(ZmFragment fragment, Boolean forceRefresh) {
        openFragment(fragment, forceRefresh);
    }

    public final void openFragmentWithExtras(ZmFragment fragment, Boolean forceRefresh, Bundle args) {
        // A null bundle leaves any arguments the fragment already has.
        if (args != null) fragment.setArguments(args);
        openFragment(fragment, forceRefresh);
    }

    /** Back to the home timeline, as the Back key does. */
    public final void navigateBack() {
        navigateTo(new MapTimelineFragment(), false);
    }

    public final void showHome() {
        navigateBack();
    }

    final public void navigateTo(Fragment fragment, Boolean forceRefresh) {
        // Fragments are compared by simple class name, ignoring case. When no fragment is
        // remembered, the back-stack top is used.
        if (fragment == null) return;

        if (currentFragment == null) {
            currentFragment = getTopFragment();
        }
        // close app
        if (currentFragment == null && fragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")) {
            finish();
        } else if (currentFragment == null) {
            if (isMenuOpen()) {
                // The menu is closed first and the fragment is shown after that.
                navigator.getDrawerToggle().runAfterClose(new Runnable() {
                    public void run() {
                        showFragment(fragment);
                    }
                });
            } else {
                showFragment(fragment);
            }
        } else if (currentFragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")
                && fragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")) {
            // A timeline-to-timeline request is Back on the home screen: the first press closes an
            // open drawer, and the next one finishes the activity.
            if (isMenuOpen()) {
                navigator.getDrawerToggle().closeMenu();
            } else {
                finish();
            }
        } else if (currentFragment.getClass().getSimpleName().equalsIgnoreCase(
                fragment.getClass().getSimpleName())) {
            // Same screen again: it is re-shown only when forceRefresh is true. Otherwise the
            // request only closes the drawer.
            if (forceRefresh) {
                showFragment(fragment);
            }
            if (isMenuOpen()) {
                navigator.getDrawerToggle().closeMenu();
            }
        } else {
            if (isMenuOpen()) {
                navigator.getDrawerToggle().runAfterClose(new Runnable() {
                    public void run() {
                        showFragment(fragment);
                    }
                });
            } else {
                showFragment(fragment);
            }
        }
    }

    private boolean isMenuOpen() {
        // The drawer toggle may be absent, and that counts as a closed menu.
        return navigator.getDrawerToggle() != null && navigator.getDrawerToggle().isMenuOpen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on its first down event and tracked, so that onKeyUp can act on it.
        // Repeated down events from holding the key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked, uncancelled Back release asks for the timeline. Through navigateTo this
        // returns to home from another screen, or closes the drawer or exits from home.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            navigateTo(new MapTimelineFragment(), false);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public final Fragment findTopBackStackFragment() {
        Fragment fragment;
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            fragment = null;
        } else {
            // Back-stack entry names are used as fragment tags, so this finds a fragment only if
            // the entry was added under the same name as its tag.
            String backStackFragmentTag = getSupportFragmentManager()
                    .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            fragment = getSupportFragmentManager().findFragmentByTag(backStackFragmentTag);
        }
        return fragment;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once cleared, the next navigateTo or onResume works out the shown fragment again from
        // the back stack.
        currentFragment = null;
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before the superclass tears down the window, so it is
        // not left attached to a destroyed activity.
        onPrimaryAction();
        super.onDestroy();
    }
}
