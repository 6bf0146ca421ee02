/*
 * Builds and drives the app's settings screen, a preference activity that takes an AppCompat
 * toolbar through a lazily created AppCompatDelegate, and forwards lifecycle calls to that
 * delegate. On the first resume it posts a task that fills in missing defaults in the settings
 * store, binds the preferences to their listeners and summaries, and removes admin-only entries
 * for non-admin accounts. Edits are written only when the save menu item calls the change
 * listeners directly. Each stop saves the current device and clears the device store on a
 * background thread. Photo changes go through a permission check, then a dialog whose result is
 * saved on a worker thread and shown as a rounded avatar.
 */
package com.fenrinia.gpstracking.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmPreferenceActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ChangePhoto;
import com.fenrinia.gpstracking.ui.widgets.ExpandableSwitchPreference;
import com.fenrinia.gpstracking.ui.widgets.ListCustomPreference;
import com.fenrinia.gpstracking.ui.widgets.PicturePreference;

import java.util.List;

public class SettingsScreen extends ZmPreferenceActivity {
    /**
     * Value written to "uiMainMapMode" when the store has none; any value other than "satellite"
     * is summarised as the map label.
     */
    private static String defaultMapMode = "map";
    /**
     * Static so that the static helpers formatInterval and getTimeUnitLabel can load string
     * resources; it is set in onCreate, so those helpers need onCreate to have run first.
     */
    private static Context appContext;
    /**
     * Photo picker view of the open photo dialog; the dialog buttons reset it to null, and
     * onActivityResult forwards results to it.
     */
    protected ChangePhoto changePhotoView;
    protected AlertDialog photoDialog;
    protected LayoutInflater layoutInflater;
    private AppCompatDelegate appCompatDelegate;
    private SettingsStore settingsStore;
    private Preference familyVersionsPref;
    private ListCustomPreference mapTypePref;
    protected PicturePreference devicePreference;
    private ExpandableSwitchPreference gpsChangesSwitch;
    private PreferenceScreen rootScreen;
    /**
     * Device of this user, read from the store in onCreate and changed in place by the name and
     * photo handlers before it is saved.
     */
    Device currentUser;
    Store deviceService;
    private Activity activity;
    private List<Device> familyMembers;
    /**
     * Guard so that onResume builds the preference tree only once per activity instance, not on
     * every return to the screen.
     */
    private boolean screenSetUp;
    private DeviceAccountStatus mDeviceAccount = null;
    /**
     * Taps on the version entry in this activity instance; it starts at zero on every new
     * instance.
     */
    private int versionTapCount = 0;

    public SettingsScreen() {
        screenSetUp = false;
    }

    @Override
    public String getPreferenceName() {
        return ScreenNames.screenNames.get(SettingsScreen.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //force appCompat support
        getActionBarDelegate().installViewFactory();
        getActionBarDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Initializes appication context
        appContext = getApplication();
        activity = this;

        settingsStore = SettingsStoreFactory.create(appContext);
        deviceService = DeviceManager.getStore(appContext);
        // Snapshot of all family devices, used in onResume to list the app versions of the other
        // devices.
        familyMembers = deviceService.getAll();
        currentUser = deviceService.getDevice();
        layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDeviceAccount = ((ZmApplication) getApplication()).getLocationHelper();

        // The preferences must be added before setContentView so that the list in settings_screen
        // shows them; the list is looked up by android.R.id.list just below.
        addPreferencesFromResource(R.layout.settings);
        setContentView(R.layout.settings_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getActionBarDelegate().setSupportActionBar(toolbar);
        ActionBar ab = getActionBarDelegate().getSupportActionBar();
        // Assumes the toolbar was found, since getSupportActionBar is only non-null after
        // setSupportActionBar has received a toolbar.
        ab.setTitle(R.string.settings);
        ab.setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBarDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routed through the delegate so that the layout is placed inside AppCompat's decor and
        // the toolbar set in onCreate is attached to it.
        getActionBarDelegate().setContentView(layoutResID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getActionBarDelegate().onPostResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is treated as handled, so nothing else is done.
        if (item == null) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_settings_save:
                // Hides the keyboard first, so that any pending text entry is closed before the
                // values are read.
                AppUtils.hideKeyboard(appContext, getWindow().getDecorView().getWindowToken());
                // Calls the listeners by hand with the current values rather than waiting for
                // preference change events, so nothing is persisted unless Save is pressed.
                if (devicePreference.getSummary() != null)
                    deviceNameListener.onPreferenceChange(devicePreference, devicePreference.getSummary());
                // Passes the Boolean from isChecked, which the listener compares with true to
                // store "yes" or "no".
                gpsNotificationListener.onPreferenceChange(gpsChangesSwitch, gpsChangesSwitch.isChecked());

                // Rewrites the map mode and refreshes the map type summary before the activity
                // closes.
                mapModeListener.onPreferenceChange(mapTypePref, mapTypePref.getValue());
                finish();
                return true;
            // The toolbar's up arrow closes the screen without saving anything.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screenSetUp) {
            return;
        }

        // Looked up before the task is posted, since the task removes categories from this root
        // screen for non-admin users.
        rootScreen = (PreferenceScreen) findPreference("settingsScreen");
        // The task runs later on the main thread from the decor view's queue, so the version
        // summary code below this method runs before it.
        Runnable task = new Runnable() {
            public void run() {
                String currentMap = settingsStore.getValue("uiMainMapMode");
                String panicMessage = settingsStore.getValue("uiPanicMessage");

                // Writes defaults only where a key is missing, so values the user has already
                // chosen are kept.
                if (currentMap == null) {
                    settingsStore.setValue("uiMainMapMode", defaultMapMode);
                }

                if (panicMessage == null) {
                    settingsStore.setValue("uiPanicMessage", appContext.getString(R.string.default_panic_message));
                }

                mapTypePref = (ListCustomPreference) findPreference("mapType");

                final Preference versionPref = findPreference("version");
                versionPref.setOnPreferenceClickListener(versionClickListener);

                final Preference familyCodePref = findPreference("familyCode");

                devicePreference = (PicturePreference) findPreference("deviceName");
                // The avatar is fetched twice; when it is null the picture preference keeps its
                // current bitmap.
                if (currentUser.getRoundedAvatar(appContext) != null) {
                    devicePreference.setBitmap(currentUser.getRoundedAvatar(appContext));
                }
                devicePreference.setPictureClickListener(photoClickListener);

                gpsChangesSwitch = (ExpandableSwitchPreference) findPreference("gpsChangesNotification");

                String gpsNotification = settingsStore.getValue("gpsChangesNotification");

                // A missing value and "yes" both check the switch, and any other string unchecks
                // it; the normalised "yes" or "no" is written back each time.
                if (gpsNotification == null) {
                    gpsChangesSwitch.setChecked(true);
                    settingsStore.setValue("gpsChangesNotification", "yes");
                } else if (gpsNotification.equals("yes")) {
                    gpsChangesSwitch.setChecked(true);
                    settingsStore.setValue("gpsChangesNotification", "yes");
                } else {
                    gpsChangesSwitch.setChecked(false);
                    settingsStore.setValue("gpsChangesNotification", "no");
                }

                Preference panicPreferences = findPreference("panicSettings");
                panicPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(appContext, SettingsPanicScreen.class);
                        startActivity(intent);
                        // Returning false lets the preference also run its default click handling
                        // after the panic settings activity is started.
                        return false;
                    }
                });

                if (!AppUtils.hasTelephonyFeatureSafe(appContext)) {
                    devicePreference.hidePhoneNumber();
                }

                Preference manageSubscriptionPref = findPreference("manageSubscription");
                manageSubscriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Product identifier put into the subscription page link for paid
                        // accounts.
                        final String subscriptionId = "com.fenrinia.base.family.assistant.monthly.subscription.5";
                        String url = "";

                        // Paid accounts open the store's page for this subscription and package,
                        // while free accounts open the general subscriptions page.
                        if (!mDeviceAccount.isFreeAccount()) {
                            url = "https://play.google.com/store/account/subscriptions?sku=" + subscriptionId + "&package=" + appContext.getPackageName();
                        } else {
                            url = "https://play.google.com/store/account/subscriptions";
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return false;
                    }
                });

                // Populate the Preference fields
                for (Preference pref : new Preference[]{devicePreference, mapTypePref, versionPref, familyCodePref}) {
                    setupPreferenceSummary(pref);
                }

                //**** We should not update preferences if we are not family administrators
                if (mDeviceAccount == null) {
                    Logger.warn(SettingsScreen.this.getClass().getName(), "turnOffNonAdminPreferences(): mDeviceAccount = null");
                } else if (!mDeviceAccount.isAccountAdmin()) {
                    PreferenceGroup locationPrefCat = (PreferenceGroup) findPreference("locationGroup");
                    Preference locationPreferences = findPreference("locationOptions");
                    // For non-admin users this removes the location options and the support, panic
                    // and subscription categories, plus the upgrade entry in the about category.
                    locationPrefCat.removePreference(locationPreferences);

                    PreferenceGroup aboutCategory = (PreferenceGroup) findPreference("aboutCategory");
                    PreferenceGroup supportCategory = (PreferenceGroup) findPreference("supportCategory");
                    PreferenceGroup panicCategory = (PreferenceGroup) findPreference("panicCategory");
                    PreferenceGroup subscriptionCategory = (PreferenceGroup) findPreference("subscriptionCategory");

                    rootScreen.removePreference(supportCategory);
                    rootScreen.removePreference(panicCategory);
                    rootScreen.removePreference(subscriptionCategory);

                    Preference upgradePreference = findPreference("upgrade");
                    Preference familyVersions = findPreference("familyVersionsApp");

                    aboutCategory.removePreference(upgradePreference);
                    // The family versions entry may already be gone from the about category,
                    // removed synchronously in onResume when no other device was listed, so it is
                    // removed again only when it is still found.
                    if (familyVersions != null) {
                        aboutCategory.removePreference(familyVersions);
                    }

                    Logger.info(SettingsScreen.this.getClass().getName(), "turnOffNonAdminPreferences(): not an admin user, removing some prefs...");
                } else {
                    Logger.info(SettingsScreen.this.getClass().getName(), "turnOffNonAdminPreferences(): it's an admin user, keeping all prefs...");
                }
            }
        };
        getWindow().getDecorView().post(task);
        // Set at once, before the posted task runs, so a second onResume in the meantime does not
        // post a second task.
        screenSetUp = true;

        familyVersionsPref = findPreference("familyVersionsApp");
        String versionsString = "";
        // Builds one line per other device, such as "Tablet - 1.2\n" for a device named Tablet
        // whose "version" property is 1.2.
        for (Device f : familyMembers) {
            // Skip the current device itself
            if (currentUser != null && !TextUtils.isEmpty(currentUser.getDeviceId())
                    && currentUser.getDeviceId().equalsIgnoreCase(f.getDeviceId())) {
                continue;
            }
            versionsString += "" + f.getName() + " - " + f.getCfgProperty("version") + "\n";
        }
        // With no other devices the string stays empty, and the entry is removed instead of being
        // left with an empty summary.
        if (!TextUtils.isEmpty(versionsString)) {
            familyVersionsPref.setSummary(versionsString);
        } else {
            PreferenceCategory aboutCategory = (PreferenceCategory) findPreference("aboutCategory");
            aboutCategory.removePreference(familyVersionsPref);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "settings_actSelf");
    }

    @Override
    protected void onStop() {
        // The delegate's onStop is called after the framework's own stop handling.
        super.onStop();
        getActionBarDelegate().onStop();
        AnalyticsTracker.endSession();

        //sync servers when quitting
        Runnable sync = new Runnable() {
            public void run() {
                // Gives this worker thread a Looper, so code on it that creates handlers can run.
                Looper.prepare();
                deviceService.save(currentUser);
                // Clears the store's devices after the save; the familyMembers snapshot in this
                // activity is not reloaded.
                deviceService.clearAll();
            }
        };

        Thread t = new Thread(sync);
        t.setName(getClass().getName() + "-syncDevices");
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getActionBarDelegate().onDestroy();
    }

    /**
     * Sets a summary based on the preference's key; keys that match no branch are left unchanged.
     */
    private void setupPreferenceSummary(Preference pref) {
        Preference target = pref;
        if (target.getKey().equals("deviceName")) {
            if (target instanceof PicturePreference) {
                PicturePreference preference = (PicturePreference) target;
                // Only a PicturePreference gets the name and phone number; another preference type
                // with this key is left as it is.
                preference.setSummary(currentUser.getName());
                preference.setPhoneNumber(currentUser.getPhoneNumber());
            }
        } else if (target.getKey().equals("syncInterval")) {
            // Parses the stored value as seconds, so a missing or non-numeric value throws
            // NumberFormatException.
            int syncInterval = Integer.parseInt(settingsStore.getValue("syncInterval"));
            target.setSummary(formatInterval(syncInterval));
        } else if (target.getKey().equals("readingInterval")) {
            int interval = Integer.parseInt(settingsStore.getValue("locationAcquireInterval"));
            target.setSummary(formatInterval(interval));
        } else if (target.getKey().equals("mapType")) {
            String mapType = settingsStore.getValue("uiMainMapMode");
            // Only the exact value "satellite" selects the satellite label.
            if (mapType.equals("satellite")) {
                target.setSummary(getString(R.string.satellite));
            } else {
                target.setSummary(getString(R.string.map));
            }
        } else if (target.getKey().equals("panicMessage")) {
            String panicMessage = settingsStore.getValue("uiPanicMessage");
            target.setSummary(panicMessage);
        } else if (target.getKey().equals("panicTimeout")) {
            String panicTimeOut = settingsStore.getValue("uiPanicCancelTimeout");
            target.setSummary(panicTimeOut);
        } else if (target.getKey().equals("version")) {
            try {
                // If the package lookup fails, the error is logged and the summary keeps its
                // previous text.
                target.setSummary("" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
                Logger.error(getClass().getName(), "Could not get package version number: " + e.getMessage());
            }
        } else if (target.getKey().equals("familyCode")) {
            // Creates a fresh store from the factory instead of using settingsStore; when
            // buildCode returns null, the summary is left unchanged.
            String accountCode = AppUtils.buildCode(SettingsStoreFactory.create(appContext).getValue("accountId"));
            if (accountCode != null) {
                target.setSummary(accountCode);
            }
        }

    }

    /**
     * Renames the current device from the given value and saves it right away; it is called from
     * the save menu item.
     */
    private Preference.OnPreferenceChangeListener deviceNameListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            currentUser.setName(newValue.toString());
            deviceService.save(currentUser);
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener gpsNotificationListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                // A Boolean true matches, while a String "true" or any other value is stored as
                // "no".
                if (newValue.equals(true)) {
                    settingsStore.setValue("gpsChangesNotification", "yes");
                } else {
                    settingsStore.setValue("gpsChangesNotification", "no");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Turns a number of seconds into localized hours and minutes, dropping seconds and whole days.
     * For example, 5400 gives minutes 90 % 60 = 30 and hour 1, so the result is "1 " plus the
     * singular hour label, then " 30 " plus the plural minutes label. For 300 the result is " 5 "
     * plus the minutes label, with a leading space, and anything under 60 seconds gives an empty
     * string.
     */
    private static String formatInterval(int sec) {
        String formated = "";
        int minutes = sec / 60 % 60;
        // The % 24 drops whole days, so 90000 seconds, which is 25 hours, shows as 1 hour.
        int hour = sec / 60 / 60 % 24;

        // Padding with twoDigits and then parsing again gives back the same integer, so the values
        // printed are not zero-padded.
        minutes = Integer.parseInt(twoDigits(minutes));
        hour = Integer.parseInt(twoDigits(hour));

        if (hour > 0) {
            formated = hour + " " + getTimeUnitLabel("hour", hour);
        }
        if (minutes > 0) {
            formated += " " + minutes + " " + getTimeUnitLabel("min", minutes);
        }

        return formated;
    }

    /**
     * Left-pads with zero below 10, so 7 becomes "07" and 12 stays "12"; negative values also get
     * a leading zero.
     */
    private static String twoDigits(int d) {
        String s;
        if (d < 10) {
            s = "0" + String.valueOf(d);
        } else {
            s = String.valueOf(d);
        }
        return s;
    }

    private static String getTimeUnitLabel(String unit, int value) {
        String out = "";

        // A value greater than 1 picks the plural resource and any other value the singular; an
        // unknown unit gives an empty string.
        if (unit.equals("min")) {
            out = value > 1 ? appContext.getString(R.string.minutes) : appContext.getString(R.string.minute);
        } else if (unit.equals("hour")) {
            out = value > 1 ? appContext.getString(R.string.hours) : appContext.getString(R.string.hour);
        } else if (unit.equals("sec")) {
            out = value > 1 ? appContext.getString(R.string.seconds) : appContext.getString(R.string.second);
        }

        return out;
    }

    /**
     * Created on first use, because onCreate uses the delegate before super.onCreate, and every
     * lifecycle forward must reach this same instance.
     */
    private AppCompatDelegate getActionBarDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }

        return appCompatDelegate;
    }

    private Preference.OnPreferenceChangeListener mapModeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            // Stores the value's string form and then redraws the summary from the store, so the
            // summary always matches what was saved.
            settingsStore.setValue("uiMainMapMode", newValue.toString());
            setupPreferenceSummary(preference);
            return true;
        }
    };

    public View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // check for storage permissions, if not prompt user
            try {
                // Without storage write permission, this only requests it;
                // onRequestPermissionsResult opens the dialog once access is granted.
                if (!PermissionHelper.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }
                photoDialog = createPhotoDialog();
                photoDialog.show();
            } catch (NullPointerException ex) {
                Logger.error(appContext.getClass().getName(), "Error on change Photo.");
            }
        }
    };

    private AlertDialog createPhotoDialog() {
        AnalyticsTracker.logEvent("open", "profile_photoDialog");
        // The picker view is inflated without a parent, since the dialog builder attaches it as
        // the dialog body.
        changePhotoView = (ChangePhoto) layoutInflater.inflate(R.layout.settings_photo, null);
        changePhotoView.setup(currentUser, this, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.cp_title));
        title.setBackgroundColor(ContextCompat.getColor(appContext, R.color.base_color_primary));
        // Padding is given in pixels, so its on-screen size depends on the screen density.
        title.setPadding(30, 20, 0, 0);
        title.setTextColor(ContextCompat.getColor(appContext, R.color.white));
        title.setTextSize(20);
        builder.setCustomTitle(title);

        builder.setView(changePhotoView);
        builder.setCancelable(true);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changePhotoView = null;
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Bitmap bitmap = changePhotoView.getBitmap();

                // With no picked image nothing is saved, and changePhotoView is not reset on this
                // path.
                if (bitmap == null) {
                    return;
                }
                if (bitmap != null) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            Looper.prepare();
                            // The upload runs on its own thread with a Looper prepared, so the
                            // toast below appears before the save has finished.
                            deviceService.saveWithImage(currentUser, bitmap);
                        }
                    });
                    t.setName(SettingsScreen.this.getClass().getName() + "-SyncDevicesPhoto");
                    t.start();
                    Toast toast = Toast.makeText(SettingsScreen.this, getResources().getString(R.string.cp_saved_message), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                if (bitmap != null) {
                    // Rounds with a radius of 100 and updates both the stored bitmap and the
                    // visible picture view, so the new avatar shows without a redraw of the list.
                    Bitmap rounded = ApiUtils.roundCorners(bitmap, 100);
                    devicePreference.setBitmap(rounded);
                    devicePreference.getPictureView().setImageBitmap(rounded);
                }

                changePhotoView = null;
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Passes results of activities launched from the photo picker back to it; any
            // exception, including when no picker view exists, is logged and a toast is shown.
            changePhotoView.handleResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "onActivityResult() - error on changePhoto()");
            Toast.makeText(appContext, appContext.getString(R.string.images_device_library), Toast.LENGTH_SHORT).show();
        }
    }

    private Preference.OnPreferenceClickListener versionClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // Once debug mode is on, taps are no longer counted.
            if (!ZmApplication.debugMode) {
                versionTapCount++;
                // The tenth tap in this instance turns on the static debug flag for the whole
                // process and shows a toast.
                if (versionTapCount >= 10) {
                    ZmApplication.debugMode = true;
                    Toast.makeText(appContext, "Surprise", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty or missing results, such as those from an interrupted request, are ignored.
        if (permissions == null || permissions.length <= 0 || grantResults == null || grantResults.length <= 0) {
            return;
        }
        switch (requestCode) {
            // Only request code 5001 is handled; each WRITE_EXTERNAL_STORAGE entry that was
            // granted opens the photo dialog.
            case 5001:
                // Open the photo dialog once storage write access is granted
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        photoDialog = createPhotoDialog();
                        photoDialog.show();
                    }
                }
                break;
        }
    }
}
