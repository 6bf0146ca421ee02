package com.fenrinia.gpstracking.ui.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.StartTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Main's drawer (SidebarMenu) for the family's admin. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Main main;

    @Before
    public void registeredAdmin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StartTest.registered(context, new JSONObject().put("deviceUserType", "admin"));
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the drawer's row with this text; returns the shown fragment's or started screen's class name. */
    private String open(String row) {
        RecyclerView list = main.findViewById(R.id.RecyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(i);
            TextView text = holder == null ? null : holder.itemView.findViewById(R.id.rowText);
            if (text != null && row.contentEquals(text.getText())) {
                holder.itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(main).getNextStartedActivity();
                if (started != null) {
                    return started.getComponent().getClassName();
                }
                Fragment shown = main.getSupportFragmentManager().findFragmentByTag(main.getCurrentFragment().getClass().getSimpleName());
                return shown.isVisible() ? shown.getClass().getName() : "hidden";
            }
        }
        throw new AssertionError("no drawer row " + row);
    }

    @Test
    public void eachRowOpensItsScreen() {
        String[][] rows = {
                {"location_history", "com.fenrinia.gpstracking.ui.MapSliderFragment"},
                {"where_is_my_family", "com.fenrinia.gpstracking.ui.WhereIsMyFamilyFragment"},
                {"places", "com.fenrinia.gpstracking.ui.ProximityAlertsFragment"},
                {"app_features_item_title_4", "com.fenrinia.gpstracking.ui.SpeedAlertScreen"},
                {"family_permissions", "com.fenrinia.gpstracking.ui.FamilyPermissionFragment"},
                {"agenda_list_title", "com.fenrinia.gpstracking.ui.AgendaFragment"},
                {"notes_title", "com.fenrinia.gpstracking.ui.NotesFragment"},
                {"support", "com.fenrinia.gpstracking.ui.SupportFaq"},
                {"settings", "com.fenrinia.gpstracking.settings.SettingsScreen"},
                {"timeline", "com.fenrinia.gpstracking.ui.MapTimelineFragment"},
        };
        for (String[] row : rows) {
            String title = main.getString(main.getResources().getIdentifier(row[0], "string", main.getPackageName()));
            assertEquals(row[0], row[1], open(title));
        }
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = main.findViewById(R.id.RecyclerView);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void sharingSwitchPausesForTheChosenHoursAndTurnsBackOn() {
        SettingsStore settings = SettingsStoreFactory.create(main);
        SwitchCompat sharing = row(0).itemView.findViewById(R.id.sDisableSwitch);
        assertTrue(sharing.isChecked());
        sharing.setPressed(true);
        sharing.setChecked(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.stopThreeHours).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long pausedFor = Long.parseLong(settings.getValue("stopSharingLocation")) - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(pausedFor), pausedFor > 3 * 3600 - 60 && pausedFor <= 3 * 3600);
        sharing = row(0).itemView.findViewById(R.id.sDisableSwitch);
        assertFalse(sharing.isChecked());

        sharing.setPressed(true);
        sharing.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-1", settings.getValue("stopSharingLocation"));
        assertTrue(((SwitchCompat) row(0).itemView.findViewById(R.id.sDisableSwitch)).isChecked());
    }
}
