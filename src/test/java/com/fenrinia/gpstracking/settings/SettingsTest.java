package com.fenrinia.gpstracking.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.NewUpgradeScreenActivity;
import com.fenrinia.gpstracking.ui.StartTest;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens this settings screen for the family's admin, with all its preference rows laid out. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        StartTest.registered(context, new JSONObject().put("deviceUserType", "admin"));
        return laidOut(Robolectric.buildActivity(screen).setup().get());
    }

    private static <T extends Activity> T laidOut(T shown) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shown.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return shown;
    }

    @Test
    public void savesTheDeviceNameForTheFamilyAndTheGpsNoticeChoice() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-server-settings.log"));
        try {
            String[] other = server.familyWithSecond(context, "Ann");
            String deviceId = SettingsStoreFactory.create(context).getValue("deviceId");
            ActivityController<SettingsScreen> screen = Robolectric.buildActivity(SettingsScreen.class).setup();
            ListView list = laidOut(screen.get()).findViewById(android.R.id.list);

            EditText name = list.findViewById(android.R.id.summary);
            name.setText("Bob");
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            CompoundButton gpsNotice = list.findViewById(android.R.id.checkbox);
            assertEquals(true, gpsNotice.isChecked());
            gpsNotice.setChecked(false);
            shadowOf(screen.get()).clickMenuItem(R.id.menu_settings_save);
            screen.pause().stop();

            assertEquals("Bob", DeviceManager.getStore(context).getByKey(deviceId).getName());
            assertEquals("no", SettingsStoreFactory.create(context).getValue("gpsChangesNotification"));
            // The other member gets the new name in its next sync.
            ServerStandIn.await(() -> "Bob".equals(server.deviceName(other, deviceId)));
            assertEquals("Bob", server.deviceName(other, deviceId));
        } finally {
            server.process.destroy();
        }
    }

    @Test
    public void theUpgradeAndLocationOptionsRowsOpenTheirScreens() throws Exception {
        SettingsScreen settings = open(SettingsScreen.class);
        assertEquals(NewUpgradeScreenActivity.class.getName(), tap(settings, "upgrade").getComponent().getClassName());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, tap(settings, "locationOptions").getAction());
    }

    /** Taps the screen's row of that preference; returns the screen it opens. */
    private static Intent tap(Activity screen, String key) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            }
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void panicSettingsSaveTheMessageAndTheCountdown() throws Exception {
        SettingsPanicScreen panic = open(SettingsPanicScreen.class);
        ListView list = panic.findViewById(android.R.id.list);

        EditText message = list.findViewById(android.R.id.summary);
        assertEquals(context.getString(R.string.default_panic_message), message.getText().toString());
        message.setText("Help, at home");
        shadowOf(panic).clickMenuItem(R.id.menu_settings_save);

        assertEquals("Help, at home", SettingsStoreFactory.create(context).getValue("uiPanicMessage"));
        assertEquals("5", SettingsStoreFactory.create(context).getValue("uiPanicCancelTimeout"));
    }
}
