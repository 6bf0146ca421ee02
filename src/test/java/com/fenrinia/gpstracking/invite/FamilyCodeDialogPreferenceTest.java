package com.fenrinia.gpstracking.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.settings.SettingsScreen;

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
}
