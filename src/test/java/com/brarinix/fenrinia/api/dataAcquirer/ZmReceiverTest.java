package com.brarinix.fenrinia.api.dataAcquirer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZmReceiverTest {

    @Test
    public void oneGpsOffOnAChildGivesTheParentsOneNotice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager.getStore(context).saveJson("1", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"parent\"}}"));
        DeviceManager.getStore(context).saveJson("2", new JSONObject("{\"deviceName\":\"Kid\",\"cfg\":{\"deviceUserType\":\"child\"}}"));
        SettingsStoreFactory.create(context).setValue("deviceId", "2");
        // the location manager tells every receiver the app has for the change
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        int notices = 0;
        for (Notification3 each : EventRepositoryFactory.create(context).getAll()) {
            if ("gpsStatusNotification".equals(each.getEventType())) notices++;
        }
        assertEquals(1, notices);
    }
}
