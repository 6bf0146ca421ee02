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

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.ZmDialogActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the app's NotificationAction drafts show, and the receiver's answers to their buttons. */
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

    private EventDraft draft(String type, String title, String location) {
        EventDraft draft = MessageRelay.nextSource();
        draft.setType(type);
        draft.setTitle(title);
        draft.setLocation(location);
        return draft;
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

    private Notification3 storedEvent(String json, String status) throws Exception {
        Notification3 event = new Notification3();
        event.setJson(new JSONObject(json));
        event.setCTime(4242);
        event.setStatus(status);
        EventRepository repository = EventRepositoryFactory.create(app);
        return repository.findById(repository.insert(event));
    }

    @Test
    public void toastDialogAndNotificationShowTheirText() {
        draft("device-toast", "Be home at six", null).clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Be home at six", ShadowToast.getTextOfLatestToast());

        for (String message : new String[]{"First", "Second"}) {
            draft("device-dialog", message, "Mum").clear();
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ZmDialogActivity.class.getName(), opened.getComponent().getClassName());
            Robolectric.buildActivity(ZmDialogActivity.class, opened).setup();
            assertEquals(message, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }

        draft("device-notification", "Update ready", "News").clear();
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
        assertEquals("gpsStatusNotification", forParents.getEventType2());
        assertTrue(forParents.getJson().toString().contains("\"devices\":[\"1\"]"));
    }

    @Test
    public void aFamilyPermissionRequestIsDeclinedFromItsNotification() throws Exception {
        Notification3 request = storedEvent("{\"senderDeviceId\":\"2\",\"statusPermission\":\"go to the park\","
                + "\"foreignIds\":\"perm_77\"}", "p");
        EventDraft draft = draft("family-permission", null, null);
        draft.setEvent(request);
        draft.clear();

        Notification notice = posted(77);
        assertEquals(app.getString(R.string.not_title_pending_permission),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Kid"));
        assertEquals(app.getString(R.string.decline), notice.actions[1].title.toString());

        press(notice, 1);
        Notification3 answered = EventRepositoryFactory.create(app).findById(request.getRowId());
        assertEquals("d", answered.getStatusPermission2());
        assertEquals("1", answered.getDeviceIdReplied2());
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
        assertEquals("a", EventRepositoryFactory.create(app).findById(request.getRowId()).getStatusPermission2());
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
        assertEquals("a", EventRepositoryFactory.create(app).findById(request.getRowId()).getStatusPermission2());
        assertNull(shadowOf(manager).getNotification(request.getNotificationId()));
    }

    @Test
    public void aPanicShowsANotificationFromTheSender() throws Exception {
        EventDraft draft = draft("device-panic", "Help, at the station", null);
        draft.setEvent(storedEvent("{\"senderDeviceId\":\"2\"}", "n"));
        draft.setSender(store.getByKey("2"));
        draft.clear();

        Notification notice = posted(4242);
        assertEquals(app.getString(R.string.panic), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Help, at the station", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
