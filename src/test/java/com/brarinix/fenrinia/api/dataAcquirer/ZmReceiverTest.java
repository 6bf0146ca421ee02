package com.brarinix.fenrinia.api.dataAcquirer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZmReceiverTest {

    private final List<String> shown = new ArrayList<>();

    @Test
    public void gpsOffNoticeStopsAfterNo() {
        Context context = RuntimeEnvironment.getApplication();
        Device parent = new Device();
        parent.setDeviceId("p1");
        parent.setCfgProperty("deviceUserType", "parent");
        DeviceManager.getStore(context).save(parent);
        SettingsStoreFactory.create(context).setValue("deviceId", "p1");
        MessageRelay.registerActions(new EventDraft() {
            @Override
            public void clear() {
                shown.add(type + ": " + title);
            }
        });
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ZmReceiver receiver = new ZmReceiver();
        Intent gpsChanged = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);

        receiver.onReceive(context, gpsChanged);
        assertEquals(1, shown.size());
        assertEquals("device-appnotification: Location is off. Tap to turn it on.", shown.get(0));

        receiver.onReceive(context, new Intent(ZmReceiver.stopGpsNotificationIntent));
        receiver.onReceive(context, gpsChanged);
        assertEquals(1, shown.size());
    }
}
