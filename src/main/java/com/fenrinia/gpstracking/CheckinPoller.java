package com.fenrinia.gpstracking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.general.ZmApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The check-ins in progress: each requested device id maps to whether its new position has come
 * in, and the device whose check-in the screens follow. startCheckin asks for a fresh position (another
 * device gets a "checkinRequest" notification through the server) and polls the stored readings,
 * fetching another device's from the server, until a new one of that device arrives or the time runs out.
 */
public final class CheckinPoller {

    /** Sent to the caller's handler with the deviceId when a check-in starts. */
    public static final int MSG_START = 1;
    /** Sent to the caller's handler when a check-in ends, by a new position or the timeout. */
    public static final int MSG_DONE = 2;

    private static final long POLL_MILLIS = 5000;
    private static final int POLL_COUNT = 12;

    public static final Map<String, Boolean> pendingDevices = new HashMap<>();

    public static String selectedDeviceId;

    /** True while a check-in is being polled; a screen that goes away sets it false to stop. */
    public static boolean polling;

    private static int active;

    private CheckinPoller() {
    }

    /**
     * onArrived runs when a new position of this device is stored (the screens' callers tell "you
     * checked in" and show this device's place): another member's answer is only told to the
     * handler (MSG_DONE), whose screen shows it on that member. noProvider runs instead, at once,
     * when this device is asked and it has no location provider on; onTimeout runs when no position
     * comes within a minute.
     */
    public static void startCheckin(final Device device, final Runnable onArrived, Runnable noProvider,
            final Runnable onTimeout, final Handler handler, final Context context) {
        final String deviceId = device.getDeviceId();
        boolean own = deviceId.equals(SettingsStoreFactory.create(context).getValue("deviceId"));
        if (own) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                noProvider.run();
                return;
            }
        }
        pendingDevices.put(deviceId, true);
        selectedDeviceId = deviceId;
        polling = true;
        active++;
        send(handler, MSG_START, deviceId);
        final Reading before = ReadingServiceFactory.create(context).getLastReading(deviceId);
        if (own && ZmApplication.getInstance().getDataAcquirer() != null) {
            ZmApplication.getInstance().getDataAcquirer().acquireLocation(true);
        } else if (!own) {
            Notification3 request = new Notification3();
            request.setStatus("n");
            request.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
            request.setSenderDeviceId(SettingsStoreFactory.create(context).getValue("deviceId"));
            request.addDestDevice(deviceId);
            request.setEventType("checkinRequest");
            EventRepository events = EventRepositoryFactory.create(context);
            events.insertOrRefresh(request, true);
            events.setSyncEnabled(true);
        }
        final Handler poller = new Handler(Looper.getMainLooper());
        poller.postDelayed(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                if (!polling) {
                    active--;
                    return;
                }
                if (!own) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Calendar today = Calendar.getInstance();
                            ReadingServiceFactory.create(context).syncReadings(today.get(Calendar.YEAR),
                                    today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), true);
                        }
                    }).start();
                }
                Reading last = ReadingServiceFactory.create(context).getLastReading(deviceId);
                boolean arrived = last != null && (before == null || last.getId() != before.getId());
                if (!arrived && ++count < POLL_COUNT) {
                    poller.postDelayed(this, POLL_MILLIS);
                    return;
                }
                polling = --active > 0;
                if (arrived) {
                    Message message = Message.obtain(null, 61);
                    message.getData().putString("deviceToCheckin", deviceId);
                    MessageRelay.postMessage(message);
                    if (own) {
                        onArrived.run();
                    }
                } else {
                    pendingDevices.remove(deviceId);
                    onTimeout.run();
                }
                send(handler, MSG_DONE, deviceId);
            }
        }, POLL_MILLIS);
    }

    private static void send(Handler handler, int what, String deviceId) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString("deviceId", deviceId);
        message.setData(data);
        handler.sendMessage(message);
    }
}
