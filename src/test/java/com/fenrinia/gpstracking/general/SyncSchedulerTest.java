package com.fenrinia.gpstracking.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.fenrinia.gpstracking.sync.SyncScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The sync loop that the Application starts, sped up and slowed down by the app's own events. */
@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {

    private ServerStandIn server;
    private Looper loop;

    @After
    public void stop() {
        server.process.destroy();
    }

    /** Milliseconds until the loop's next run; -1 when none is pending. */
    private long nextRun() {
        shadowOf(loop).idle();
        Duration next = shadowOf(loop).getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    /** Lets the pending run come due and returns the delay of the one it posts. */
    private long afterPendingRun() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nextRun()));
        return nextRun();
    }

    private void send(int code) {
        ZmApplication.messageHandler.sendEmptyMessage(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAppsEventsSpeedUpSlowDownStopAndRestartTheSyncLoop() throws Exception {
        ZmApplication app = (ZmApplication) RuntimeEnvironment.getApplication();
        server = new ServerStandIn(new File("target/family-server-scheduler.log"));
        SettingsStore settings = SettingsStoreFactory.create(app);
        settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
        settings.setValue("deviceId", "1");
        Field thread = SyncScheduler.class.getDeclaredField("looperThread");
        thread.setAccessible(true);
        Object looperThread = thread.get(ZmApplication.gpsController);
        for (Looper each : ShadowLooper.getAllLoopers()) {
            loop = each.getThread() == looperThread ? each : loop;
        }

        ZmApplication.activityResumed();
        assertEquals(5000, nextRun());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, afterPendingRun());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, nextRun());

        send(89);
        assertEquals(-1, afterPendingRun());
        ZmApplication.activityPaused();
        send(90);
        assertEquals(180000, nextRun());
        assertEquals(180000, afterPendingRun());
    }
}
