package com.fenrinia.gpstracking.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.NotificationSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.ZmDialogActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the app's NotificationAction shows of the family's notifications and of this device's own events, and the receiver's answers to their buttons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {

    private ZmApplication app;
    private SettingsStore settings;
    private Store store;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = (ZmApplication) RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(app);
        store = DeviceManager.getStore(app);
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        settings.setValue("deviceId", "1");
        store.saveJson("1", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"parent\"}}"));
        store.saveJson("2", new JSONObject("{\"deviceName\":\"Kid\",\"cfg\":{\"deviceUserType\":\"child\"}}"));
    }

    private ServerStandIn server;
    private String[] kid;

    @After
    public void stopServer() {
        if (server != null) server.process.destroy();
    }

    /** Kid, a member of this phone's family on the server stand-in, sends these notifications' data; this phone's sync fetches them. */
    private void fromKid(String... data) throws Exception {
        if (server == null) {
            server = new ServerStandIn(new File("target/family-server-notification-action.log"));
            settings.setValue("deviceId", "");
            kid = server.familyWithSecond(app, "Kid");
        }
        JSONArray items = new JSONArray();
        for (String each : data) {
            JSONObject item = new JSONObject(each);
            // as NotificationSync sends it (the app's own notifications have no foreign id)
            items.put(new JSONObject().put("eventType", item.optString("eventType")).put("cTime", 4242)
                    .put("data", item.put("senderDeviceId", kid[1])));
        }
        server.post("/api/notifications", kid[0], kid[1], kid[2], kid[3], kid[4], kid[5], "cmd", "POST", "data", items.toString());
        NotificationSync sync = SyncFactory.getAppSync(app);
        sync.disable();
        sync.runSync();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getNotification(id);
    }

    private void press(Notification notification, int action) throws Exception {
        notification.actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gpsTurnedOff() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).setPackage(app.getPackageName()));
    }

    @Test
    public void aMembersToastDialogAndNotificationShowTheirText() throws Exception {
        fromKid("{\"place\":\"device-toast\",\"msg\":\"Be home at six\"}");
        assertEquals("Be home at six", ShadowToast.getTextOfLatestToast());

        for (String message : new String[]{"First", "Second"}) {
            fromKid("{\"place\":\"device-dialog\",\"msg\":\"" + message + "\",\"title\":\"Mum\"}");
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ZmDialogActivity.class.getName(), opened.getComponent().getClassName());
            Robolectric.buildActivity(ZmDialogActivity.class, opened).setup();
            assertEquals(message, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }

        fromKid("{\"place\":\"device-notification\",\"msg\":\"Update ready\",\"title\":\"News\"}");
        Notification notification = posted(1);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Update ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void gpsOffOnAParentAsksWhetherToKeepTellingAndNoStopsIt() throws Exception {
        gpsTurnedOff();
        Notification notice = posted(8);
        assertEquals(app.getString(R.string.gps_off_parent_self_notification),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.gps_off_no_answer), notice.actions[1].title.toString());

        press(notice, 1);
        assertEquals("no", settings.getValue("gpsChangesNotification"));
        assertNull(shadowOf(manager).getNotification(8));
        gpsTurnedOff();
        assertNull(posted(8));

        settings.setValue("gpsChangesNotification", "yes");
        gpsTurnedOff();
        press(posted(8), 0);
        assertEquals("yes", settings.getValue("gpsChangesNotification"));
    }

    @Test
    public void gpsOffOnAChildTellsTheParentsAndItself() {
        settings.setValue("deviceId", "2");
        gpsTurnedOff();

        Notification notice = posted(8);
        assertEquals(app.getString(R.string.gps_off_child_self_notification),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notice.actions);
        Notification3 forParents = EventRepositoryFactory.create(app).getAll().get(0);
        assertEquals("gpsStatusNotification", forParents.getEventType());
        assertTrue(forParents.getJson().toString().contains("\"devices\":[\"1\"]"));
    }

    @Test
    public void aMembersFamilyPermissionRequestIsDeclinedFromItsNotification() throws Exception {
        // as FamilyPermissionFragment asks
        fromKid("{\"msg\":\"go to the park\",\"statusPermission\":\"p\",\"place\":\"family-permission\","
                + "\"eventType\":\"familyPermission\",\"foreignIds\":\"1700000000077\"}");
        Notification3 request = EventRepositoryFactory.create(app).getAll().get(0);

        Notification notice = posted(77);
        assertEquals(app.getString(R.string.not_title_pending_permission),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Kid"));
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("go to the park"));
        assertEquals(app.getString(R.string.decline), notice.actions[1].title.toString());

        press(notice, 1);
        Notification3 answered = EventRepositoryFactory.create(app).findById(request.getRowId());
        assertEquals("d", answered.getStatusPermission());
        assertEquals(settings.getValue("deviceId"), answered.getDeviceIdReplied());
        assertNull(shadowOf(manager).getNotification(77));
    }

    private Notification3 joinRequestOfANewDevice() throws Exception {
        settings.setValue("userType", "o");
        store.saveJson("3", new JSONObject("{\"deviceName\":\"Grandpa\",\"status\":\"w\",\"cfg\":{}}"));
        MessageRelay.sendEmpty(78);
        shadowOf(Looper.getMainLooper()).idle();
        return EventRepositoryFactory.create(app).filterBy(null, "3").get(0);
    }

    @Test
    public void aDeviceWaitingToJoinIsGrantedFromItsNotification() throws Exception {
        Notification3 request = joinRequestOfANewDevice();
        Notification notice = posted(request.getNotificationId());
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Grandpa"));

        press(notice, 0);
        assertEquals("a", EventRepositoryFactory.create(app).findById(request.getRowId()).getStatusPermission());
        assertNull(shadowOf(manager).getNotification(request.getNotificationId()));
    }

    @Test
    public void aJoinRequestIsAskedOnceAndClosedWhenTheDeviceIsApprovedElsewhere() throws Exception {
        Notification3 request = joinRequestOfANewDevice();
        MessageRelay.sendEmpty(78);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EventRepositoryFactory.create(app).filterBy(null, "3").size());

        store.saveJson("3", new JSONObject("{\"deviceName\":\"Grandpa\",\"status\":\"a\",\"cfg\":{}}"));
        MessageRelay.sendEmpty(88);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a", EventRepositoryFactory.create(app).findById(request.getRowId()).getStatusPermission());
        assertNull(shadowOf(manager).getNotification(request.getNotificationId()));
    }

    @Test
    public void aMembersPanicShowsANotification() throws Exception {
        // as WidgetDialogPanic sends it
        fromKid("{\"msg\":\"Help, at the station\",\"title\":\"Panic\",\"severity\":\"panic\",\"place\":\"device-messenger\"}");

        Notification notice = posted(4242);
        assertEquals(app.getString(R.string.panic), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Help, at the station", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
