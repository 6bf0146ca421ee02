package com.fenrinia.gpstracking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.ProfileScreen;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A device asks to join the family; this device, its owner, allows or declines it. */
@RunWith(RobolectricTestRunner.class)
public class JoinRequestTest {

    private ServerStandIn server;

    @After
    public void stop() {
        server.process.destroy();
    }

    /** The joining device's status, as the server holds it. */
    private String statusOnServer(String[] joining) throws Exception {
        JSONArray devices = server.post("/api/account", joining).getJSONObject("data").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (joining[1].equals(devices.getJSONObject(i).getString("deviceId"))) return devices.getJSONObject(i).optString("status");
        }
        return null;
    }

    /** A second device of this family, waiting on the server with the given status, synced here. */
    private String[] joiningDevice(Context context, String status) throws Exception {
        server = new ServerStandIn(new File("target/join-server.log"));
        String[] second = server.familyWithSecond(context, "Joiner");
        String[] joining = { second[0], second[1], second[2], second[3], second[4], second[5], "cmd", "GET" };
        server.post("/api/account", second[0], second[1], second[2], second[3], second[4], second[5],
                "cmd", "STATUS", "targetDeviceId", joining[1], "status", status);
        SyncFactory.getAccountSync(context).fetchDevices();
        ServerStandIn.await(() -> DeviceManager.getStore(context).getByKey(joining[1]) != null
                && status.equals(DeviceManager.getStore(context).getByKey(joining[1]).getStatus()));
        return joining;
    }

    @Test
    public void allowingAJoinRequestAddsTheDeviceAndSyncs() throws Exception {
        ZmActivity.currentFragment = null;
        Context context = RuntimeEnvironment.getApplication();
        String[] joining = joiningDevice(context, "p");

        Notification3 request = new Notification3();
        request.setEventType("deviceJoinPermission");
        request.setPlace("device-timeline");
        request.setSenderDeviceId(joining[1]);
        request.setStatusPermission("p");
        int now = (int) (System.currentTimeMillis() / 1000);
        request.setCTime(now);
        request.setTimestamp(now);
        request.setSyncStatus("a");
        EventRepositoryFactory.create(context).insertOrRefresh(request, true);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = TimelineCardsTest.cards(main);
        TimelineCardsTest.card(list, "InvitationCard").itemView.findViewById(R.id.btnAllow).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ServerStandIn.await(() -> "a".equals(statusOnServer(joining)) && !progress.isShowing());
        assertEquals("a", statusOnServer(joining));
        assertFalse(progress.isShowing());
        assertEquals("a", DeviceManager.getStore(context).getByKey(joining[1]).getStatus());
        View card = TimelineCardsTest.card(TimelineCardsTest.cards(list), "InvitationCard").itemView;
        assertEquals(View.GONE, card.findViewById(R.id.llAllowAndDecline).getVisibility());

        // The owner (as its account says) may remove the new member, once it confirms.
        Bundle member = new Bundle();
        member.putString("deviceId", joining[1]);
        ProfileScreen.arguments = member;
        main.openFragment(new ProfileScreen(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View remove = main.findViewById(R.id.tvRemoveFamilyMember);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(main.getString(R.string.confirm_profile_delete),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void allowingAJoinRequestFromItsNotificationSyncs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] joining = joiningDevice(context, "w");
        shadowOf(Looper.getMainLooper()).idle();
        // The account says this device owns it, so the sync that brought the waiting device asks it.
        assertEquals("o", SettingsStoreFactory.create(context).getValue("userType"));
        Notification3 request = EventRepositoryFactory.create(context).filterBy(null, joining[1]).get(0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(request.getNotificationId()).actions[0].actionIntent.send();
        ServerStandIn.await(() -> "a".equals(statusOnServer(joining))
                && "a".equals(DeviceManager.getStore(context).getByKey(joining[1]).getStatus()));
        assertEquals("a", statusOnServer(joining));
        assertEquals("a", DeviceManager.getStore(context).getByKey(joining[1]).getStatus());
        assertEquals("a", EventRepositoryFactory.create(context).findById(request.getRowId()).getStatusPermission());
    }

    @Test
    public void theOwnerDeclinesAWaitingDeviceFromItsHomeCard() throws Exception {
        ZmActivity.currentFragment = null;
        Context context = RuntimeEnvironment.getApplication();
        String[] joining = joiningDevice(context, "w");
        RecyclerView list = TimelineCardsTest.cards(Robolectric.buildActivity(Main.class).setup().get());
        TimelineCardsTest.card(list, "InvitationCard").itemView.findViewById(R.id.btnDecline).performClick();
        ServerStandIn.await(() -> "d".equals(statusOnServer(joining)));
        assertEquals("d", statusOnServer(joining));
    }
}
