package com.fenrinia.gpstracking.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyCodeDialogPreferenceTest {

    @Test
    public void familyCodeDialogShowsTheFamilysCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The account sync stores the code that the server gave the family.
        SettingsStoreFactory.create(activity).setValue("familyCode", "A1B2C3");

        new FamilyCodeDialogPreference(activity, null).showDialog(null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A1B2C3", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
