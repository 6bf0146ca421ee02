package com.fenrinia.gpstracking.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.StartTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The panic countdown (WidgetDialogPanic), as the password screen's panic button opens it. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void familyWithALastPosition() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        StartTest.registered(context, new JSONObject().put("deviceUserType", "admin"));
        DeviceManager.getStore(context).saveJson("9", new JSONObject().put("deviceName", "Bob"));
        Reading reading = new Reading();
        reading.setData(new JSONObject("{\"pos\":{\"loc\":{\"lat\":41.5,\"lon\":2.25}}}"));
        reading.setDeviceId("7");
        reading.setTimestamp(1000);
        reading.setStatus("n");
        reading.setVisibility(1);
        StoreFactory.getReadingStore(context).saveReading(reading);
    }

    private List<Notification3> sent() {
        return EventRepositoryFactory.create(context).getAll();
    }

    @Test
    public void cancelledCountdownSendsNothing() {
        WidgetDialogPanic panic = Robolectric.buildActivity(WidgetDialogPanic.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnPanicCancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(panic.isFinishing());
        assertTrue(sent() == null || sent().isEmpty());
        assertFalse(WidgetDialogPanic.panicActive);
    }

    @Test
    public void countdownRunOutSendsThePanicNoticeWithTheLastPositionToTheFamily() throws Exception {
        WidgetDialogPanic panic = Robolectric.buildActivity(WidgetDialogPanic.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(panic.isFinishing());
        List<Notification3> notices = sent();
        assertEquals(1, notices.size());
        JSONObject notice = notices.get(0).getJson();
        assertEquals(notice.toString(), "panic", notice.getString("severity"));
        assertTrue(notice.toString(), notice.toString().contains("41.5") && notice.toString().contains("\"9\""));
    }
}
