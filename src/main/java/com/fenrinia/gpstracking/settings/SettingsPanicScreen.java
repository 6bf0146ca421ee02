/*
 * Shows a preference screen for the panic message and the panic cancel timeout. An app-compat
 * toolbar is added through an AppCompatDelegate. onCreate stores the application context and a
 * SettingsStore in static fields, and the static helpers applyDefaults and updatePreferenceSummary
 * read them, so onCreate must come first. onResume posts setup to the window's decor view, which
 * writes defaults, looks up both preferences and fills their summaries from the store. The save
 * menu item writes both values under uiPanicMessage and uiPanicCancelTimeout and closes. The up
 * button closes without writing.
 */
package com.fenrinia.gpstracking.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmPreferenceActivity;
import com.fenrinia.gpstracking.ui.widgets.EditTextCustomPreference;
import com.fenrinia.gpstracking.ui.widgets.ListCustomPreference;

public class SettingsPanicScreen extends ZmPreferenceActivity {

    /**
     * Static so the static helpers can use it. It is reassigned on every onCreate and shared by
     * all instances of this screen.
     */
    private static Context appContext;
    private Activity activity;

    /**
     * Null until onCreate runs, and while it is null updatePreferenceSummary does nothing.
     */
    private static SettingsStore prefs;

    /**
     * Both are set by the setup posted in onResume. The save item dereferences them, so it relies
     * on that setup having run.
     */
    private EditTextCustomPreference messagePreference;
    private ListCustomPreference timeoutPreference;

    private AppCompatDelegate compatDelegate;

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPreferenceName() {
        return ScreenNames.screenNames.get(SettingsPanicScreen.class.getSimpleName());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // AppCompatDelegate needs installViewFactory and its own onCreate before super.onCreate,
        // so it can take part in inflating this activity's views.
        getDelegate().installViewFactory();

        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        SettingsPanicScreen.appContext = getApplication();
        this.activity = this;

        prefs = SettingsStoreFactory.create(appContext);


        // Preferences are added before setContentView. That call goes through the delegate, which
        // places settings_screen with its toolbar.
        this.addPreferencesFromResource(R.layout.settings_panic);
        this.setContentView(R.layout.settings_screen);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.getDelegate().setSupportActionBar(toolbar);

        ActionBar actionBar = this.getDelegate().getSupportActionBar();
        actionBar.setTitle(R.string.panic_settings);
        // The back arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        final ListView list = (ListView) this.findViewById(android.R.id.list);
        // Removes the dividers between preference rows.
        list.setDivider(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Runnable init = new Runnable() {
            public void run() {
                applyDefaults();

                SettingsPanicScreen.this.messagePreference =
                        (EditTextCustomPreference) findPreference("panicMessage");
                SettingsPanicScreen.this.timeoutPreference =
                        (ListCustomPreference) findPreference("panicTimeout");

                // Listen to preference changes.
                SettingsPanicScreen.this.timeoutPreference
                        .setOnPreferenceChangeListener(SettingsPanicScreen.this.timeoutSummaryListener);

                // Initialize details from current settings.
                updatePreferenceSummary(SettingsPanicScreen.this.messagePreference);
                updatePreferenceSummary(SettingsPanicScreen.this.timeoutPreference);
                updatePreferenceSummary(SettingsPanicScreen.this.timeoutPreference);
            }
        };

        // The setup runs later on the UI thread, after onResume has returned. Defaults are written
        // before the summaries read the store.
        getWindow().getDecorView().post(init);
    }

    private AppCompatDelegate getDelegate() {
        // Created on first use with no callback, so every later call returns the same delegate.
        if (this.compatDelegate == null) {
            this.compatDelegate = AppCompatDelegate.create(this, null);
        }

        return this.compatDelegate;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        this.getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Does not call super; the layout goes only into the delegate's content area.
        this.getDelegate().setContentView(layoutResID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu_settings_save item handled in onOptionsItemSelected.
        this.getMenuInflater().inflate(R.menu.settings_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        this.getDelegate().onPostResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            // A null item is reported as handled.
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_settings_save:
                // Save writes the message preference's current summary, which
                // updatePreferenceSummary loaded from the store. It skips the message when that
                // summary is null. The timeout is written from the list's current value every time
                // before the screen closes.
                if (this.messagePreference.getSummary() != null) {
                    this.messageListener.onPreferenceChange(this.messagePreference,
                            this.messagePreference.getSummary());
                }
                this.cancelTimeoutListener.onPreferenceChange(this.timeoutPreference,
                        this.timeoutPreference.getValue());

                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    private Preference.OnPreferenceChangeListener cancelTimeoutListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Stores the value as text, then rebuilds the summary from the store. For example,
            // "10" gives "(10 " plus the seconds label plus ")  " plus the panic summary.
            prefs.setValue("uiPanicCancelTimeout", newValue.toString());
            updatePreferenceSummary(timeoutPreference);

            return true;
        }
    };

    private Preference.OnPreferenceChangeListener timeoutSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Registered on the timeout list, so picking a value only changes the summary until
            // save stores it. Returning true lets the list accept the value.
            preference.setSummary("(" + newValue.toString() + " " +
                    SettingsPanicScreen.appContext.getResources().getString(R.string.short_med_seconds) + ")  " +
                    SettingsPanicScreen.appContext.getResources().getString(R.string.panic_set_summary));

            return true;
        }
    };

    private Preference.OnPreferenceChangeListener messageListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Storing and then reloading the summary from the store keeps the shown and stored
            // message equal.
            prefs.setValue("uiPanicMessage", newValue.toString());

            updatePreferenceSummary(preference);

            return true;
        }
    };

    static void applyDefaults() {
        // A missing message, or one still equal to the old default message, becomes the current
        // default. A missing timeout becomes "5". Other stored values are kept.
        if (prefs.getValue("uiPanicMessage") == null ||
                prefs.getValue("uiPanicMessage")
                        .equals(appContext.getResources().getString(R.string.default_panic_message_old))) {
            prefs.setValue("uiPanicMessage", appContext.getString(R.string.default_panic_message));
        }

        if (prefs.getValue("uiPanicCancelTimeout") == null) {
            prefs.setValue("uiPanicCancelTimeout", "5");
        }
    }

    static void updatePreferenceSummary(Preference preference) {
        // Returns quietly while the preference or the static state is unset, for example before
        // onCreate has run.
        if (preference == null) return;
        if (prefs == null) return;
        if (appContext == null) return;

        if (preference.getKey().equals("panicMessage")) {
            preference.setSummary(prefs.getValue("uiPanicMessage"));
            return;
        }
        if (preference.getKey().equals("panicTimeout")) {
            ((ListCustomPreference) preference).setValue(prefs.getValue("uiPanicCancelTimeout"));

            preference.setSummary("(" + prefs.getValue("uiPanicCancelTimeout") + " " +
                    SettingsPanicScreen.appContext.getResources().getString(R.string.short_med_seconds) + ")  " +
                    SettingsPanicScreen.appContext.getResources().getString(R.string.panic_set_summary));
        }
    }

}
