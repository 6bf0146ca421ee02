package com.fenrinia.gpstracking.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.StartTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savesTheDeviceNameAndTheGpsNoticeChoice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StartTest.registered(context, new JSONObject().put("deviceUserType", "admin"));
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        EditText name = list.findViewById(android.R.id.summary);
        assertEquals("Ann", name.getText().toString());
        name.setText("Bob");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        CompoundButton gpsNotice = list.findViewById(android.R.id.checkbox);
        assertEquals(true, gpsNotice.isChecked());
        gpsNotice.setChecked(false);
        shadowOf(settings).clickMenuItem(R.id.menu_settings_save);

        assertEquals("Bob", DeviceManager.getStore(context).getByKey("7").getName());
        assertEquals("no", SettingsStoreFactory.create(context).getValue("gpsChangesNotification"));
    }
}
