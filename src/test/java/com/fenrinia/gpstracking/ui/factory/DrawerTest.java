package com.fenrinia.gpstracking.ui.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.StartTest;
import com.fenrinia.gpstracking.ui.widgets.WidgetDialogPanic;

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
        DeviceManager.getStore(context).saveJson("9", new JSONObject().put("deviceName", "Bob"));
        SettingsStoreFactory.create(context).setValue("phoneValidated", "true");
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks main's drawer row with this text; returns the shown fragment's or started screen's class name. */
    public static String open(Main main, String row) {
        RecyclerView list = main.findViewById(R.id.RecyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(main, i);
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
        Object[][] rows = {
                {R.string.location_history, "ui.MapSliderFragment"},
                {"Bob", "ui.ProfileScreen"},
                {R.string.invite_family_member, "ui.InviteFragment"},
                {R.string.where_is_my_family, "ui.WhereIsMyFamilyFragment"},
                {R.string.places, "ui.ProximityAlertsFragment"},
                {R.string.app_features_item_title_4, "ui.SpeedAlertScreen"},
                {R.string.family_permissions, "ui.FamilyPermissionFragment"},
                {R.string.agenda_list_title, "ui.AgendaFragment"},
                {R.string.notes_title, "ui.NotesFragment"},
                {R.string.support, "ui.SupportFaq"},
                {R.string.settings, "settings.SettingsScreen"},
                {R.string.timeline, "ui.MapTimelineFragment"},
        };
        for (Object[] row : rows) {
            String title = row[0] instanceof Integer ? main.getString((Integer) row[0]) : (String) row[0];
            assertEquals(title, "com.fenrinia.gpstracking." + row[1], open(main, title));
        }
    }

    private static RecyclerView.ViewHolder row(Main main, int position) {
        RecyclerView list = main.findViewById(R.id.RecyclerView);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void sharingSwitchPausesForTheChosenHoursAndTurnsBackOn() {
        SettingsStore settings = SettingsStoreFactory.create(main);
        SwitchCompat sharing = row(main, 0).itemView.findViewById(R.id.sDisableSwitch);
        assertTrue(sharing.isChecked());
        sharing.setPressed(true);
        sharing.setChecked(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.stopThreeHours).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long pausedFor = Long.parseLong(settings.getValue("stopSharingLocation")) - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(pausedFor), pausedFor > 3 * 3600 - 60 && pausedFor <= 3 * 3600);
        sharing = row(main, 0).itemView.findViewById(R.id.sDisableSwitch);
        assertFalse(sharing.isChecked());

        sharing.setPressed(true);
        sharing.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-1", settings.getValue("stopSharingLocation"));
        assertTrue(((SwitchCompat) row(main, 0).itemView.findViewById(R.id.sDisableSwitch)).isChecked());
    }

    @Test
    public void backReturnsToTheTimelineAndThenLeaves() {
        open(main, main.getString(R.string.notes_title));
        back();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MapTimelineFragment", main.getCurrentFragment().getClass().getSimpleName());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void toolbarPanicOpensTheCountdown() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.panic, 0);
        assertEquals(WidgetDialogPanic.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
