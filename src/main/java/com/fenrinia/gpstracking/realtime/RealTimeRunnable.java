package com.fenrinia.gpstracking.realtime;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarinix.fenrinia.api.agenda.BaseNotification;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.dataAcquirer.DeviceStateCollector;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.location.PlayServicesLocationListener;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.MapSliderFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls on its own HandlerThread, with one static instance at a time. When sendingReadings is true
 * it pushes this device's reading every 2 s, for up to 45 runs. Otherwise it fetches positions
 * every 3 s until running turns false.
 */
public class RealTimeRunnable implements Runnable {

    private static int mode = 0;

    public Boolean running = true;
    private Handler handler;
    private int count;
    private String requestId;
    private String deviceId;
    public Handler callbackHandler;

    private static RealTimeRunnable instance;

    public static PlayServicesLocationListener positionSource;
    private static LocationEngine locationHelper;

    public static MapSliderFragment listener;

    public Boolean sendingReadings;


    /**
     * Disconnects the position source only in mode 0. Sends callbackHandler a message with what=3
     * and "end realtime", then drops the static instance.
     */
    public static void stopRealTime() {
        Logger.debug(RealTimeRunnable.class.getName(), "clearRunnable()");

        if (instance != null) {
            if (mode == 0 && positionSource != null)
                positionSource.disconnect();

            synchronized (instance.running) {
                if (instance.callbackHandler != null) {
                    Message m = instance.callbackHandler.obtainMessage();
                    m.what = 3;
                    Bundle b = new Bundle();
                    b.putString("response", "end realtime");
                    m.setData(b);
                    instance.callbackHandler.sendMessage(m);
                }
            }
            instance = null;
        }
    }

    /**
     * True only for a fetch-mode instance (sendingReadings false) whose running flag is still set.
     */
    public static boolean isRunning() {
        return (instance != null && instance.running && !instance.sendingReadings);
    }

    /**
     * Does nothing without fine-location permission or for an empty JSON object. JSON errors are
     * only printed.
     */
    public static void sendRealTimeRequest(String requestData) {
        if (!PermissionHelper.hasPermission(ZmApplication.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        try {
            JSONObject data = new JSONObject(requestData);

            if (data.length() > 0) {

                // The sender's device id is stored as the notification sender. It is not used as
                // the request id.
                String requestId = data.getString("senderDeviceId");

                Notification3 notification = new Notification3();
                notification.setEventType("realTimeRequested");
                notification.setStatusPermission("p");
                notification.setSenderDeviceId(requestId);
                notification.setStatus("active");
                ((BaseNotification) notification).setCTime(Integer.parseInt(data.getString("cTime")));

                EventRepository eventRepository = EventRepositoryFactory.create(ZmApplication.appContext);
                long id = eventRepository.insertOrRefresh(notification, true);

                EventDraft draft = MessageRelay.nextSource();
                draft.setType("real-time-request");
                draft.setEvent(eventRepository.findById(id));
                draft.clear();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * requestData is a JSON array whose first element is the request id. In mode 0 the source is
     * connected even when the array is empty and nothing starts. In mode 1 nothing starts without
     * fine-location permission.
     */
    public static void startRealTime(String requestData) {
        boolean notProceed = false;

        // Mode 0 connects the position source; mode 1 also needs the location helper
        // and the fine location permission.
        if (mode == 0) {
            positionSource = new PlayServicesLocationListener(ZmApplication.appContext);
            positionSource.connect();
        } else if (mode == 1) {
            positionSource = new PlayServicesLocationListener(ZmApplication.appContext);
            locationHelper = new LocationEngine(ZmApplication.appContext, null);

            if (!PermissionHelper.hasPermission(ZmApplication.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                notProceed = true;
            }
        }

        if (notProceed)
            return;


        try {
            JSONArray data = new JSONArray(requestData);

            if (data.length() > 0) {
                instance = new RealTimeRunnable();

                //Create a new HandlerThread and launch it
                HandlerThread ht = new HandlerThread("RealTimeRunnable-initRealTime");
                ht.start();

                //Now start the Runnable
                instance.handler = new Handler(ht.getLooper());
                // run() later passes this through Integer.parseInt, so it must be numeric.
                instance.requestId = data.getString(0).toString();
                instance.sendingReadings = true;
                instance.count = 0;
                // The first reading goes out after 2 s. run() then reposts itself every 2 s.
                instance.handler.postDelayed(instance, 2000);

                synchronized (instance.running) {
                    instance.running = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The source is connected before the permission check, so it stays connected on the early
     * return. Any existing instance is replaced.
     */
    public static void startRealTimeById(String deviceId) {
        positionSource = new PlayServicesLocationListener(ZmApplication.appContext);
        positionSource.connect();

        if (!PermissionHelper.hasPermission(ZmApplication.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        instance = new RealTimeRunnable();

        //Create a new HandlerThread and launch it
        HandlerThread ht = new HandlerThread("RealTimeRunnable-initRealTime");
        ht.start();

        //Now start the Runnable
        instance.handler = new Handler(ht.getLooper());
        instance.requestId = deviceId;
        instance.sendingReadings = true;
        instance.count = 0;
        instance.handler.postDelayed(instance, 2000);

        synchronized (instance.running) {
            instance.running = true;
        }
    }

    /**
     * Starts fetch mode only when no instance exists. While one is active the call is ignored,
     * including its callbackHandler.
     */
    public static void getRealTimePositions(String requestId, String activeDeviceId, Handler callbackHandler) {
        if (instance == null) {
            instance = new RealTimeRunnable();
            HandlerThread ht = new HandlerThread("RealTimeRunnable-initGetRealTimePositions");
            ht.start();

            //Now start the Runnable
            instance.handler = new Handler(ht.getLooper());
            instance.requestId = requestId;
            instance.deviceId = activeDeviceId;
            instance.sendingReadings = false;
            instance.count = 0;

            synchronized (instance.running) {
                instance.callbackHandler = callbackHandler;
            }

            // The first fetch happens after 3 s.
            instance.handler.postDelayed(instance, 3000);

            synchronized (instance.running) {
                instance.running = true;
            }
        }
    }

    /**
     * Only clears the flag. The loop sees it on its next run and then calls stopRealTime(). A
     * missing instance is ignored.
     */
    public static void pauseRealTime() {
        try {
            synchronized (instance.running) {
                instance.running = false;
            }
        } catch (NullPointerException e) {
            // No instance to pause.
        }
    }

    /**
     * Resetting count gives sending mode a fresh 45 runs and delays the next refresh in fetch
     * mode.
     */
    public static void refreshRealTime() {
        Logger.debug(RealTimeRunnable.class.getName(), "refreshRealTime()");

        try {
            synchronized (instance.running) {
                instance.count = 0;
            }
        } catch (NullPointerException e) {
            // No instance to continue.
        }
    }

    @Override
    public void run() {
        if (sendingReadings) {
            if (mode == 1)
                locationHelper.acquireLocationStored();

            count++;

            // Falls back to the current device's id on the first run when none was given.
            if (deviceId == null)
                deviceId = DeviceManager.create(ZmApplication.appContext).getCurrentDevice().getDeviceId();

            Reading record = null;
            if (mode == 0) {
                // Mode 0 takes the best record from the connected source. Mode 1 builds one from
                // the last location that locationHelper stored.
                record = positionSource.getBestRecord();
            } else if (mode == 1) {
                if (locationHelper != null && positionSource != null)
                    record = positionSource.buildRecord(locationHelper.getLastKnownLocation());
            }

            if (record != null) {
                new DeviceStateCollector(ZmApplication.appContext);
                record.setBatteryLevel(DeviceStateCollector.getBatteryLevel());

                // Only readings with a location are sent, as {"reading": data, "time": location
                // time}.
                if (record.getLocation() != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("reading", record.getData());
                        obj.put("time", record.getLocation().getTime());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    RealTimeSync sync = ServiceFactory.create(ZmApplication.appContext);
                    sync.setDeviceId(deviceId);
                    // A non-numeric requestId throws NumberFormatException here, on the handler
                    // thread.
                    sync.sendLocation(Integer.parseInt(requestId), obj.toString());
                }

            }

            // Copies the flag once so that the log and the reschedule decision use the same value.
            Boolean running;
            synchronized (this.running) {
                running = this.running;
            }


            Logger.debug(RealTimeRunnable.class.getName(), "sendReading() - count: " + count);

            // At 45 runs spaced 2 s apart, sending ends about 90 s after start unless
            // refreshRealTime() resets count.
            if ((count < 45) && (running)) {
                synchronized (this.running) {
                    handler.postDelayed(this, 2000);
                }
            } else {
                stopRealTime();
            }
        } else {
            count++;

            // Request the latest real-time positions.
            RealTimeSync sync = ServiceFactory.create(ZmApplication.appContext);
            sync.setDeviceId(deviceId);
            synchronized (this.running) {
                sync.setHandler(callbackHandler);
            }
            sync.fetchRealTime(Integer.parseInt(requestId));

            Boolean running;
            synchronized (this.running) {
                running = this.running;
            }

            // Every 15 fetches, about 45 s at 3 s spacing, the request is refreshed on the server
            // and the counter restarts.
            if (count >= 15) {
                Logger.debug(RealTimeRunnable.class.getName(), "calling postRefreshRealTime(). Count: " + count);
                sync.refreshRealTime(Integer.parseInt(requestId));

                count = 0;
            }

            // Reschedule the next
            // execution if running
            // state is true.
            if (running) {
                synchronized (this.running) {
                    handler.postDelayed(this, 3000);
                }
            } else {
                stopRealTime();
            }
        }
    }

    /**
     * Cancels the request on the server with the instance's deviceId and requestId. It then clears
     * running so the loop stops on its next run.
     */
    public static void endRealTime() {
        try {
            RealTimeRunnable instance = RealTimeRunnable.instance;

            // Only a fetch-mode instance (one that names the watched device) has a request to cancel.
            if (instance != null && instance.deviceId != null) {
                RealTimeSync realtime = ServiceFactory.create(ZmApplication.appContext);
                realtime.setDeviceId(instance.deviceId);
                realtime.cancelRealTime(Integer.parseInt(instance.requestId));

                synchronized (instance.running) {
                    instance.running = false;
                }
            }
        } catch (NullPointerException e) {
            // No instance to continue.
        }
    }


    /**
     * Null when no session is active.
     */
    public static RealTimeRunnable getInstance() {
        return instance;
    }

}
