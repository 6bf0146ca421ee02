package com.fenrinia.gpstracking.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.settings.SettingsScreen;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyCodeDialogPreferenceTest {

    @Test
    public void theSettingsFamilyCodeDialogShowsTheFamilysCode() {
        // The account sync stores the code that the server gave the family.
        SettingsStoreFactory.create(RuntimeEnvironment.getApplication()).setValue("familyCode", "A1B2C3");
        SettingsStoreFactory.create(RuntimeEnvironment.getApplication()).setValue("accountId", "5001");
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == settings.findPreference("familyCode")) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A1B2C3", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theFamilyCodeTheSettingsShowJoinsThisFamily() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-code-server.log"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            SettingsStore settings = SettingsStoreFactory.create(context);
            // The Application's start-up syncs must be done with the default address first.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().contains("SyncEngine")) {
                    thread.join(5000);
                }
            }
            settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
            // This device signs up first and so starts a family on the server.
            DeviceSync account = SyncFactory.getAccountSync(context);
            account.disable();
            account.runSync();
            SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            CharSequence shown = screen.findPreference("familyCode").getSummary();
            assertNotNull(shown);
            // The family code dialog shows the same code.
            assertEquals(settings.getValue("familyCode"), shown.toString());

            // Another phone signs up with the code that the settings show: it joins this family.
            JSONArray family = server.post("/api/register", "data", "{\"deviceName\":\"Kid\"}",
                    "familyCode", shown.toString()).getJSONObject("data").getJSONArray("devices");
            assertEquals(2, family.length());
            assertTrue(family.toString().contains("\"deviceId\":\"" + settings.getValue("deviceId") + "\""));
        } finally {
            server.process.destroy();
        }
    }
}
