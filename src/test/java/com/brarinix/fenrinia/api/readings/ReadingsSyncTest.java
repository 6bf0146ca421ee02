package com.brarinix.fenrinia.api.readings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.agenda.ReadingStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.location.LocationReceiver;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncEngine;
import com.brarinix.fenrinia.api.sync.SyncFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** This device's readings go up with the app sync, and a day's readings come back for the map. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsSyncTest {

    private Process server;
    private Context context;
    private SettingsStore settings;
    private ReadingStore store;
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void register() throws Exception {
        ServerStandIn standIn = new ServerStandIn(new File("target/family-server-readings.log"));
        server = standIn.process;
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, standIn.base);
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
        store = StoreFactory.getReadingStore(context);
        MessageRelay.registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        });
    }

    @After
    public void stop() {
        server.destroy();
    }

    private Reading storeFix() {
        Location fix = new Location("gps");
        fix.setLatitude(38.72);
        fix.setLongitude(-9.14);
        fix.setTime(System.currentTimeMillis());
        new LocationReceiver(context).onLocationChanged(fix);
        return store.getReadingByDeviceAndTimestamp(settings.getValue("deviceId"), (int) (fix.getTime() / 1000));
    }

    @Test
    public void aDayOfReadingsGoesUpAndComesBack() throws Exception {
        Reading fix = storeFix();
        new SyncEngine(context).startAppSyncSend();
        assertEquals("s", store.getReadingById(fix.getId()).getStatus());

        store.deleteRecords("_id = ?", new String[] { String.valueOf(fix.getId()) });
        shadowOf(Looper.getMainLooper()).idle();
        codes.clear();
        Calendar today = Calendar.getInstance();
        ReadingService service = ReadingServiceFactory.create(context);
        service.requestSync(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), true, false);
        shadowOf(Looper.getMainLooper()).idle();

        List<Reading> day = service.getReadingsForDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
        assertEquals(1, day.size());
        assertEquals(38.72, day.get(0).getLocation().getLatitude(), 1e-6);
        assertEquals(Arrays.asList(87, 5), codes);
    }

    @Test
    public void withTheServerDownReadingsStayUnsent() throws Exception {
        Reading fix = storeFix();
        server.destroyForcibly().waitFor();
        new SyncEngine(context).startAppSyncSend();
        assertEquals("n", store.getReadingById(fix.getId()).getStatus());
    }
}
