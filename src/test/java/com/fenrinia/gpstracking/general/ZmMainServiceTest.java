package com.fenrinia.gpstracking.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ZmMainServiceTest {

    @Test
    public void startedServiceRunsInForegroundOnTheAppChannel() {
        ZmMainService service = Robolectric.buildService(ZmMainService.class).create().startCommand(0, 1).get();

        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(ZmMainService.CHANNEL_ID, notification.getChannelId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(ZmMainService.CHANNEL_ID));
    }
}
