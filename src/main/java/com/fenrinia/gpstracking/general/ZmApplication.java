/*
 * Sets up the tracking app's process-wide state when the process starts, and routes numbered
 * messages to callbacks that the screens register. onCreate fills the static fields: settings,
 * device store, location looper thread with its periodic task, sync scheduler and location engine.
 * It then starts the main service, registers for push messages, starts the sync threads after a
 * 20-second delay, and registers two receivers and the chat client. Most static helpers read those
 * fields, so they depend on onCreate having run. Screens put Runnables into static slots through
 * the setters, and messageHandler, registered with MessageRelay, runs the slot or slots tied to
 * each message code. The join-request helpers keep a JSON list of waiting device ids under the
 * setting "waitingDevicesPermission" and keep it in step with timeline events and system
 * notifications.
 */
package com.fenrinia.gpstracking.general;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.dataAcquirer.DeviceStateCollector;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.sync.SyncEngine;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.agenda.AgendaEditorBase;
import com.fenrinia.gpstracking.cards.holders.RatingCard;
import com.fenrinia.gpstracking.notification.AlertNotifier;
import com.fenrinia.gpstracking.xmpp.XmppClient;
import com.fenrinia.gpstracking.notification.NotificationAction;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.sync.SyncScheduler;
import com.fenrinia.gpstracking.ui.SplashScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Android creates one instance of this Application per process and calls its onCreate before any
 * activity, service or receiver of the app is created. That is where the static fields below get
 * their values.
 */
public class ZmApplication extends Application {

    /**
     * Set in onCreate and null until then; case 95 of messageHandler checks for null before using
     * it.
     */
    private static ZmApplication instance;
    /**
     * Sync engine used by the three threads that the delayed start in onCreate launches. It is
     * created earlier in onCreate, so it exists by the time those threads call it.
     */
    static SyncEngine notifier;
    private DeviceAccountStatus locationHelper;
    /**
     * userType is filled by refreshUserTypes from this device's config and stays null until a
     * non-blank value is found. pendingDeviceId starts as an empty string: message 76 removes it
     * from the waiting list, and both removeWaitingPermission and message 77 reset it to null.
     */
    public static String userType, pendingDeviceId = "";
    /**
     * Version strings of the tracked devices, rebuilt as a new list on each refreshUserTypes call.
     * isVersionSupported refreshes it when it is null and skips null entries.
     */
    public static List<String> versions;
    private LocationEngine dataAcquirer;
    /**
     * Passed once, boxed, to the periodic task's setInterval in onCreate. Assigning this field
     * later does not change the interval the task already holds.
     */
    private Long retryDelay = 50L;
    /**
     * Assigned in onCreate; getOwnDevice needs it set. cancelJoinNotifications and
     * refreshUserTypes declare locals with the same name and use their own store, not this field.
     */
    public static Store deviceStore;
    public static boolean serviceStarted = false;
    /**
     * Process-wide preferences store, created in onCreate, or by getOwnDevice if it is still null.
     * Several static helpers open a separate store through SettingsStoreFactory instead of reading
     * this one.
     */
    public static SettingsStore settings;
    /**
     * Cleared in onCreate and by clearGcmPending, and read through isGcmPending.
     */
    private boolean gcmPending;
    /**
     * Looper thread whose checkinHandler is assigned inside run. The handler stays null until the
     * thread has started and prepared its looper.
     */
    public static CheckinThread checkinThread;
    public static Context appContext;
    /**
     * True between activityResumed and activityPaused. The screen on/off receiver registered in
     * onCreate acts only while it is true.
     */
    public static boolean activityVisible = false;
    /**
     * Periodic task posted to locationThread's handler. Each post queues another copy, which is
     * why startLocationThread removes pending copies and the screen-off branch clears the whole
     * queue before posting again.
     */
    private static PeriodicSyncTask locationListener;
    /**
     * Background looper thread that runs locationListener. activityPaused empties its queue, and
     * activityResumed, startLocationThread and the screen receiver post to it.
     */
    private static SyncLooperThread locationThread;
    /**
     * Starts at -1 and changes only through setLocationState; this class only stores and returns
     * it.
     */
    private int locationState = -1;
    /**
     * Request code passed to startResolutionForResult in requestLocationSettings. The calling
     * activity receives it back in onActivityResult along with the user's answer to the
     * location-settings dialog.
     */
    private static int REQUEST_CHECK_SETTINGS = 0x000b;

    // EVENTS
    private static Runnable task1A = null;
    private static Runnable task1B = null;
    private static Runnable task1C = null;
    private static Runnable task2 = null;
    private static Runnable task3A = null;
    private static Runnable task4 = null;
    private static Runnable task5 = null;
    private static Runnable task6 = null;
    private static Runnable task9 = null;
    private static Runnable task10 = null;
    private static Runnable task10001 = null;
    private static Runnable task13 = null;
    private static Runnable task14 = null;
    private static Runnable task29A = null;
    private static Runnable task29B = null;
    private static Runnable task30A = null;
    private static Runnable task30B = null;
    private static Runnable task31A = null;
    private static Runnable task31B = null;
    private static Runnable task32A = null;
    private static Runnable task32B = null;
    private static Runnable task33A = null;
    private static Runnable task33B = null;
    private static Runnable task34 = null;
    private static Runnable task35 = null;
    private static Runnable task36 = null;
    private static Runnable task37 = null;
    private static Runnable task38 = null;
    private static Runnable task39 = null;
    private static Runnable task40 = null;
    private static Runnable task41 = null;
    private static Runnable task48 = null;
    private static Runnable task50 = null;
    private static Runnable task51 = null;
    private static Runnable task52 = null;
    private static Runnable task53 = null;
    private static Runnable task54 = null;
    private static Runnable task55 = null;
    private static Runnable task56 = null;
    private static Runnable task57 = null;
    private static Runnable task58 = null;
    private static Runnable task59 = null;
    private static Runnable task61 = null;
    private static Runnable task62A = null;
    private static Runnable task62B = null;
    private static Runnable task62C = null;
    private static Runnable pendingTaskC = null;
    private static Runnable task65 = null;
    private static Runnable task66 = null;
    private static Runnable task67 = null;
    private static Runnable task68 = null;
    private static Runnable task69 = null;
    private static Runnable task70 = null;
    private static Runnable task71 = null;
    private static Runnable task72 = null;
    private static Runnable task73 = null;
    private static Runnable task76 = null;
    private static Runnable task77 = null;
    private static Runnable task79 = null;
    private static Runnable task80 = null;
    private static Runnable task81 = null;
    private static Runnable task82 = null;
    private static Runnable task83A = null;
    private static Runnable task83B = null;
    private static Runnable task83C = null;
    private static Runnable task84 = null;
    private static Runnable task85 = null;
    private static Runnable task87 = null;
    private static Runnable task91A = null;
    private static Runnable task91B = null;
    private static Runnable task92A = null;
    private static Runnable task92B = null;
    private static Runnable task93 = null;

    /**
     * Resets a subset of the callback slots to null so the next messages of those codes do
     * nothing. Slots such as task1B, task1C, task31B, task33B, task48, task62A, task62C, task84
     * and task85 are not listed, so they keep their last runnable until a setter replaces it.
     */
    public static void clearCallbacks() {
        task9 = task10 = null;

        task33A = task34 = task35 = task36 = task37 = null;

        task39 = task40 = task41 = null;

        task13 = task14 = null;

        task29A = task30A = null;

        task31A = null;

        task93 = null;

        task32A = null;

        task5 = task87 = null;

        task6 = null;

        task1A = task2 = null;

        task3A = task4 = null;

        pendingTaskC = null;
        task65 = task66 = task67 = task69 = task70 = task71 = task72 = null;
        task4 = null;

        task91A = task92A = null;
    }

    public final DeviceAccountStatus getLocationHelper() {
        return this.locationHelper;
    }

    /**
     * Builds a new engine with the activity-recognition intent and replaces the field's reference
     * with it before starting it. If start throws, the error is only logged and the new, unstarted
     * engine stays in the field.
     */
    public final void restartLocationAcquirer() {
        this.dataAcquirer = new LocationEngine(appContext, AppUtils.createActivityRecognitionIntent(appContext));
        try {
            this.dataAcquirer.start();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error starting LocationAcquirer: " + e.getMessage());
        }
    }

    /**
     * Does nothing while no engine has been built yet, that is, before onCreate has run.
     */
    public final void requestLocationUpdate() {
        if (this.dataAcquirer == null) {
            return;
        }
        this.dataAcquirer.requestLocationUpdate();
    }

    /**
     * Returns null while no engine has been built.
     */
    public final Location getLastLocation() {
        if (this.dataAcquirer == null) {
            return null;
        }
        return this.dataAcquirer.getLastLocation();
    }

    /**
     * True while "lastSessionTime" is missing or empty. settings must already have been created by
     * onCreate.
     */
    public static boolean isFirstSession() {
        return TextUtils.isEmpty(settings.getValue("lastSessionTime"));
    }

    /**
     * Parses "sessionCounter" and returns 0 when it is missing. A stored value that is not a
     * number, such as "abc", throws NumberFormatException, which is caught and logged, so 0 is
     * returned as well.
     */
    public final int getSessionCounter() {
        int n = 0;

        try {
            String s = settings.getValue("sessionCounter");
            if (s != null) {
                n = Integer.parseInt(s);
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "send(): " + e.getMessage());
        }

        return n;
    }

    public final LocationEngine getDataAcquirer() {
        return this.dataAcquirer;
    }

    /**
     * Creates settings itself if they are still null, then looks up the stored "deviceId" in
     * deviceStore. The result is whatever the store returns for that key, including when no id has
     * been saved yet.
     */
    public final Device getOwnDevice() {
        if (settings == null) {
            settings = SettingsStoreFactory.create(getApplicationContext());
        }
        String deviceId = settings.getValue("deviceId");
        return deviceStore.getByKey(deviceId);
    }

    /**
     * Starts the looper thread only while it is still in the NEW state, because a Thread may be
     * started only once. Removing queued copies of the task before posting means this call leaves
     * a single queued copy rather than adding another one on top.
     */
    public static void startLocationThread() {
        if (locationThread.getState() == Thread.State.NEW) {
            locationThread.start();
        }

        if (locationThread != null && locationThread.handler != null && locationListener != null) {
            locationThread.handler.removeCallbacks(locationListener);
        }
        locationThread.handler.post(locationListener);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Posts the periodic task without removing earlier posts, then passes event 1 to the sync
     * scheduler. gpsController must already exist, which onCreate guarantees.
     */
    public static void activityResumed() {
        activityVisible = true;
        DeviceStateCollector.locationEnabled = true;
        if (locationThread != null && locationThread.handler != null) {
            if (locationListener != null) {
                locationThread.handler.post(locationListener);
            }
        }

        gpsController.onEvent(1);

        Logger.debug(ZmApplication.class.getName(), "Activity is now visible !");
    }

    /**
     * removeCallbacksAndMessages(null) empties the location looper's whole queue, so the periodic
     * task stops until something posts it again. Event 3 then goes to the sync scheduler.
     */
    public static void activityPaused() {
        activityVisible = false;
        DeviceStateCollector.locationEnabled = false;
        if (locationThread != null && locationThread.handler != null) {
            locationThread.handler.removeCallbacksAndMessages(null);
        }

        gpsController.onEvent(3);

        Logger.debug(ZmApplication.class.getName(), "Activity is now hidden!");
    }

    public static SettingsStore getSettings() {
        return settings;
    }


    /**
     * Each setter stores one Runnable in its slot and replaces whatever was there. messageHandler
     * reads the slot when the matching message code arrives, so the latest call wins, and passing
     * null makes that code do nothing.
     */
    public static void setTask1A(Runnable r) {
        task1A = r;
    }

    public static void setTask2(Runnable r) {
        task2 = r;
    }

    public static void setTask3A(Runnable r) {
        task3A = r;
    }

    public static void setTask4(Runnable r) {
        task4 = r;
    }



    public static void setTask33A(Runnable r) {
        task33A = r;
    }

    public static void setTask33B(Runnable r) {
        task33B = r;
    }

    public static void setTask34(Runnable r) {
        task34 = r;
    }

    public static void setTask30A(Runnable r) {
        task30A = r;
    }

    public static void setTask29A(Runnable r) {
        task29A = r;
    }

    public static void setTask32B(Runnable r) {
        task32B = r;
    }

    public static void setTask31B(Runnable r) {
        task31B = r;
    }


    public static void setTask93(Runnable r) {
        task93 = r;
    }

    public static void setTask48(Runnable r) {
        task48 = r;
    }

    public static void setTask6(Runnable r) {
        task6 = r;
    }

    public static void setTask5(Runnable r) {
        task5 = r;
    }

    public static void setTask87(Runnable r) {
        task87 = r;
    }

    public static void setTask54(Runnable r) {
        task54 = r;
    }

    public static void setTask55(Runnable r) {
        task55 = r;
    }

    public static void setTask57(Runnable r) {
        task57 = r;
    }


    public static void setTask61(Runnable r) {
        task61 = r;
    }

    public static void clearTask10001() {
        task10001 = null;
    }

    public static void setTask84(Runnable r) {
        task84 = r;
    }

    public static void setTask83A(Runnable r) {
        task83A = r;
    }

    public static void setTask62A(Runnable r) {
        task62A = r;
    }

    public static void setTask62B(Runnable r) {
        task62B = r;
    }

    public static void setTask62C(Runnable r) {
        task62C = r;
    }

    public static void setTask76(Runnable r) {
        task76 = r;
    }

    public static void setTask77(Runnable r) {
        task77 = r;
    }

    public static void setTask1B(Runnable r) {
        task1B = r;
    }

    public static void setTask80(Runnable r) {
        task80 = r;
    }

    public static void setTask79(Runnable r) {
        task79 = r;
    }

    public static void setTask82(Runnable r) {
        task82 = r;
    }

    public static void setTask81(Runnable r) {
        task81 = r;
    }

    public static void setTask1C(Runnable r) {
        task1C = r;
    }

    public static void setTask83B(Runnable r) {
        task83B = r;
    }



    public static void setTask85(Runnable r) {
        task85 = r;
    }

    // Named forms of the slots above, as the screens call them.
    public static void setRefreshCallback(Runnable r) { task1A = r; }
    /**
     * setDeviceChangedCallback, registerDevicesCallback and setTask1B all write task1B, which both
     * message 1 and message 3 run. Only the most recent registration is kept.
     */
    public static void setDeviceChangedCallback(Runnable r) { task1B = r; }
    public static void setSyncFinishedTask(Runnable r) { task1C = r; }
    public static void setSyncTask(Runnable r) { task3A = r; }
    public static void setSyncErrorTask(Runnable r) { task4 = r; }
    /**
     * setReadingsSuccessCallback, setReadingUpdatedCallback, setSyncSuccessCallback and setTask5
     * all write task5. Whichever screen registers last owns message 5, and the earlier runnable is
     * dropped without notice.
     */
    public static void setReadingsSuccessCallback(Runnable r) { task5 = r; }
    public static void setReadingUpdatedCallback(Runnable r) { task5 = r; }
    public static void setReadingsErrorCallback(Runnable r) { task6 = r; }
    public static void setDeviceSyncedCallback(Runnable r) { task29A = r; }
    public static void setDeviceSyncFailedCallback(Runnable r) { task30A = r; }
    public static void setDeviceRemovedCallback(Runnable r) { task31B = r; }
    public static void setDeviceRemoveFailedCallback(Runnable r) { task32B = r; }
    public static void setDismissTask(Runnable r) { task33A = r; }
    public static void setSyncDoneTask(Runnable r) { task34 = r; }
    /**
     * These two setters and setTask57 share task57, so message 57 runs only the runnable set most
     * recently.
     */
    public static void setReadingsCallback(Runnable r) { task57 = r; }
    public static void setReadingReceivedCallback(Runnable r) { task57 = r; }
    /**
     * setResumeLocationSharingHandler, setResumeTask, registerOnResumeCallback and setTask62A
     * share task62A, which message 62 runs first of its three slots.
     */
    public static void setResumeLocationSharingHandler(Runnable r) { task62A = r; }
    public static void setResumeTask(Runnable r) { task62A = r; }
    public static void setLocationStatusCallback(Runnable r) { task62C = r; }
    public static void setMessageSentCallback(Runnable r) { task79 = r; }
    public static void setSentRunnable(Runnable r) { task79 = r; }
    public static void setMessageFailedCallback(Runnable r) { task80 = r; }
    public static void setEnableRunnable(Runnable r) { task80 = r; }
    public static void setClearEventsCallback(Runnable r) { task81 = r; }
    public static void setRefreshRunnable(Runnable r) { task81 = r; }
    public static void setIdleCallback(Runnable r) { task82 = r; }
    public static void setNoopRunnable(Runnable r) { task82 = r; }
    public static void setAgendaRefreshTask(Runnable r) { task83A = r; }
    public static void setRefreshTask(Runnable r) { task83B = r; }
    /**
     * The four hide-ad setters and setTask84 all write task84, and the four show-ad setters below
     * and setTask85 all write task85. Each ad message therefore reaches only the last registered
     * holder.
     */
    public static void setHideAdCallback(Runnable r) { task84 = r; }
    public static void setHideAdTask(Runnable r) { task84 = r; }
    public static void setHideAdsCallback(Runnable r) { task84 = r; }
    public static void setHideAdContainerCallback(Runnable r) { task84 = r; }
    public static void setShowAdCallback(Runnable r) { task85 = r; }
    public static void setShowAdTask(Runnable r) { task85 = r; }
    public static void setShowAdsCallback(Runnable r) { task85 = r; }
    public static void setShowAdHolderCallback(Runnable r) { task85 = r; }
    public static void setDayReadingsCallback(Runnable r) { task87 = r; }
    public static void setPendingTask(Runnable r) { pendingTaskC = r; }
    public static void setSyncSuccessCallback(Runnable r) { task5 = r; }
    public static void setSyncNoDataCallback(Runnable r) { task6 = r; }
    public static void registerOnResumeCallback(Runnable r) { task62A = r; }
    public static void registerLocationSharingCallback(Runnable r) { task62C = r; }
    public static void registerDevicesCallback(Runnable r) { task1B = r; }

    /**
     * Written by setActiveScreen and its aliases below; this class only stores the value.
     */
    public static int activeScreen;

    public static void setActiveScreen(int screen) {
        activeScreen = screen;
    }

    /**
     * Thin names for the resume and pause paths, so they have the same preconditions:
     * gpsController and the location thread must already exist.
     */
    public static void onActivityVisible() {
        activityResumed();
    }

    public static void onActivityHidden() {
        activityPaused();
    }

    /** The screens before sign-in call one of these on both resume and pause: the app counts as hidden there. */
    public static void refreshActivityState() { activityPaused(); }
    public static void updateActivityState() { activityPaused(); }
    public static void updateForeground() { activityPaused(); }
    public static void updateForegroundState() { activityPaused(); }
    public static void refreshForegroundState() { activityPaused(); }
    public static void onActivityStateChanged() { activityPaused(); }
    public static void checkSession() { activityPaused(); }

    /**
     * Each of these forwards the int unchanged to setActiveScreen, so they all overwrite the same
     * activeScreen value.
     */
    public static void setCurrentScreen(int screen) { setActiveScreen(screen); }
    public static void trackScreen(int screen) { setActiveScreen(screen); }
    public static void setSelectedMenuItem(int screen) { setActiveScreen(screen); }
    public static void selectPage(int screen) { setActiveScreen(screen); }
    public static void setFlagsUnused(int screen) { setActiveScreen(screen); }

    /** How many days of agenda the screens show. */
    public static int daysToLoad;

    public static void setDaysToLoad(int days) { daysToLoad = days; }

    /**
     * Returns the same engine as getDataAcquirer, so it is null before onCreate and changes when
     * restartLocationAcquirer replaces the engine.
     */
    public final LocationEngine getLocationSharingManager() {
        return getDataAcquirer();
    }

    /**
     * Starts a new unnamed thread for each call, with no pool or queue. execute takes the same
     * path.
     */
    public static void runInBackground(Runnable r) {
        new Thread(r).start();
    }

    public static void execute(Runnable r) {
        runInBackground(r);
    }

    public final void stopLocationAcquirer() {
        restartLocationAcquirer();
    }

    /**
     * Delegates unchanged to isVersionSupported, including its shortcut for a single tracked
     * device.
     */
    public static boolean isAtLeastVersion(Float version) {
        return isVersionSupported(version);
    }

    public final Device getCurrentDevice() {
        return getOwnDevice();
    }

    public static SettingsStore getSettingsStore() {
        return settings;
    }

    public static SettingsStore getPreferences() {
        return settings;
    }

    /**
     * Bound to the main looper, so scheduleTask runs its Runnable on the UI thread. cancelTask
     * removes only pending posts of that same Runnable instance, not ones that have already run.
     */
    private static final Handler taskHandler = new Handler(Looper.getMainLooper());

    public static void scheduleTask(Runnable r) {
        taskHandler.post(r);
    }

    public static void cancelTask(Runnable r) {
        taskHandler.removeCallbacks(r);
    }

    /**
     * Requires appContext, so it works only after onCreate has assigned it.
     */
    public static void cancelNotification(int n) {
        androidx.core.app.NotificationManagerCompat.from(appContext).cancel(n);
    }

    /**
     * Runs in a fixed order. appContext first, because nearly every later step reads it. Then the
     * stores, threads and engines, with the periodic task configured before its looper starts.
     * Then message routing and the service, push registration, a delayed sync start, the receivers
     * and the chat client.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        try {
            // One-time cleanup. A boolean flag in a private preferences file records that it has
            // run; until the flag exists, four cached data files are deleted from the files
            // directory. Any exception is swallowed, so start-up continues either way.
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!prefs.contains("fixed")) {
                File file = new File(getFilesDir(), "ZoomTables.data");
                File file2 = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File file3 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File file4 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                file.delete();
                file2.delete();
                file3.delete();
                file4.delete();
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ignored) {
        }


        // Each action string is the authority resource plus a fixed suffix; for an authority of
        // a.b, the join-allow action becomes a.b.ALLOW_DEVICE_JOIN. They are assigned before
        // anything below registers receivers.
        String authority = appContext.getString(R.string.zm_api_authority);
        ZmReceiver.allowFamilyAction = authority + ".ALLOW_FAMILY_PERMISSION";
        ZmReceiver.declineFamilyAction = authority + ".DECLINE_FAMILY_PERMISSION";
        ZmReceiver.allowDeviceJoinAction = authority + ".ALLOW_DEVICE_JOIN";
        ZmReceiver.declineDeviceJoinAction = authority + ".DECLINE_DEVICE_JOIN";
        ZmReceiver.stopGpsNotificationAction = authority + ".STOP_GPS_NOTIFICATION";
        ZmReceiver.stopGpsNotificationIntent = authority + ".STOP_GPS_NOTIFICATION_NO";


        // Both references are published before the stores and engines are built, so code reached
        // from those constructors can already find the application.
        ZmApplication.instance = this;
        appInstance = this;
        settings = SettingsStoreFactory.create(appContext);

        try {
            // Logging is switched on only when the stored "enableLogs" value parses as true,
            // case-insensitively. Any other text turns logging off, and a missing value leaves
            // Logger's current setting untouched.
            if (settings.getValue("enableLogs") != null) {
                Logger.enabled = Boolean.parseBoolean(settings.getValue("enableLogs"));
            }
        } catch (Exception e) {
        }

        // Order matters here: the periodic task and its looper thread are created first, then
        // given their interval and linking before locationThread.start(). The scheduler starts
        // syncing before the location engine is built.
        deviceStore = DeviceManager.getStore(appContext);
        locationHelper = new DeviceAccountStatus(appContext);
        locationListener = new PeriodicSyncTask();
        locationThread = new SyncLooperThread();
        checkinThread = new CheckinThread();
        notifier = new SyncEngine(appContext);
        gpsController = new SyncScheduler(this);
        gpsController.startSync();
        dataAcquirer = new LocationEngine(appContext, AppUtils.createActivityRecognitionIntent(appContext));
        locationListener.setInterval(this.retryDelay);
        locationListener.setLooper(locationThread);
        // Within this class, the periodic task is posted by activityResumed, startLocationThread
        // and the screen receiver below; this start only brings the looper thread up.
        locationThread.start();

        try {
            // A failed start is only logged; the engine object stays in dataAcquirer, so later
            // calls still reach it.
            dataAcquirer.start();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Error starting LocationAcquirer: " + e.getMessage());
        }

        // From here on, messages that MessageRelay delivers reach messageHandler's switch. The
        // three NotificationAction objects all wrap this application.
        MessageRelay.registerHandler(messageHandler);
        MessageRelay.registerActions(new NotificationAction(ZmApplication.instance), new NotificationAction(ZmApplication.instance), new NotificationAction(ZmApplication.instance));

        // From API 26 a notification needs a channel, and a service started with
        // startForegroundService must call startForeground soon after, or the system stops the
        // app. That is why the channel is created first and why the start call depends on the SDK
        // level.
        ZmMainService.createChannel(appContext);
        Intent service = new Intent(appContext, ZmMainService.class);

        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        Logger.error(ZmApplication.class.getName(), "registerGCM - Passou pelo register():");

        //register GCM
        try {
            // Both checks throw only to reach the catch, which logs the problem. Start-up
            // continues, and the registration below still runs.
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < Build.VERSION_CODES.FROYO) {
                throw new UnsupportedOperationException("Device must be at least API Level " + Build.VERSION_CODES.FROYO + " (instead of " + sdkVersion + ")");
            }
            PackageManager packageManager = getPackageManager();
            try {
                packageManager.getPackageInfo("com.google.android.gsf", 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ZmApplication::registerGCM() - ERROR - This device does not support the GCM technology - Android Version < 2.2: " + e.getMessage());
        }

        // check that the manifest is properly configured for GCM
        try {
            // checkManifest throws when the manifest lacks the entries push messaging needs; the
            // failure is only logged.
            GCMRegistrar.checkManifest(this);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ZmApplication::registerGCM() - ERROR - The AndroidManifest was not configured correctly.");
        }

        final String regId = GCMRegistrar.getRegistrationId(this);

        // GCMRegistrar returns an empty id when the device has no stored registration, so register
        // is called with the sender id. Otherwise the existing id is kept.
        if (regId.equals("")) {
            Logger.error(ZmApplication.class.getName(), "registerGCM - Passou pelo register():");
            GCMRegistrar.register(this, SenderIdProvider.getSenderId());
        } else {
            // Device is already registered on GCM
            Logger.info(ZmApplication.class.getName(), "registerGCM - Already registered");
        }


        // The Handler is created on the main thread here, so run executes there 20000 ms (20 s)
        // after onCreate. It launches three separate threads, so the sync calls run off the UI
        // thread and in no guaranteed order between threads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startSyncEngine();
                startAppSyncEngine();
                restartSyncEngine();
            }
        }, 20000L);

        this.gcmPending = false;

        // Runtime registration is needed because the system delivers screen on/off broadcasts only
        // to receivers registered in code. The receiver lives as long as the process.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Screen off: clears every queued task and message on the location looper, posts
                // the periodic task once, and sends event 6. This happens only while an activity
                // is visible.
                if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    if (activityVisible) {
                        locationThread.handler.removeCallbacksAndMessages(null);
                        locationThread.handler.post(locationListener);
                        gpsController.onEvent(6);
                    }
                } else {
                    // Any other action, here screen on: posts the task without clearing the queue
                    // and sends event 1, again only while an activity is visible.
                    if (activityVisible) {
                        locationThread.handler.post(locationListener);
                        gpsController.onEvent(1);
                    }
                }
            }
        };
        registerReceiver(mReceiver, filter);

        // From API 26 the manifest receiver no longer gets these implicit broadcasts, so they
        // come to this receiver alone, registered at run time (the manifest does not name them:
        // one change, one notice).
        IntentFilter systemChanges = new IntentFilter(ZmReceiver.connectivityChangeAction);
        systemChanges.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(new ZmReceiver(), systemChanges);

        // The client is stored before connectChat runs, because connectChat reads the field and
        // returns early when it is null.
        xmppClient = new XmppClient(appContext);
        connectChat();

        AppLovinSdk.initializeSdk(appContext);
    }


    /**
     * Sleeps 300 ms, then starts the device, device-config, zone and event syncs one after another
     * on one named thread. An interrupt during a start call is logged and skips the starts not yet
     * reached.
     */
    private void startSyncEngine() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    ZmApplication.notifier.startSyncDevice();
                    ZmApplication.notifier.startSyncDeviceCfg();
                    ZmApplication.notifier.startSyncZone();
                    ZmApplication.notifier.startSyncEvent();
                } catch (InterruptedException e) {
                    Logger.error(ZmApplication.class.getName(), "startSyncEngine(): " + e.getMessage());
                }
            }
        };
        Thread t = new Thread(runnable);
        t.setName(getClass().getName() + "startSyncEngine-runnable1");
        t.start();
    }

    /**
     * Reads "appSyncToken" from a fresh store. If it is missing, it asks the engine for a token
     * and reads the store again. Nothing else runs while the token is still null.
     */
    private void startAppSyncEngine() {
        Runnable runnable = new Runnable() {
            public void run() {
                String token = SettingsStoreFactory.create(appContext).getValue("appSyncToken");
                if (token == null) {
                    try {
                        ZmApplication.notifier.startAppSyncToken();
                        token = SettingsStoreFactory.create(appContext).getValue("appSyncToken");
                    } catch (InterruptedException e) {
                        Logger.error(ZmApplication.class.getName(), "startAppSyncEngine(): " + e.getMessage());
                    }

                }
                if (token != null) {
                    try {
                        // With a push registration id present, the buffer sync starts; without
                        // one, the config sync starts. The get and send syncs start in both cases.
                        if (!GCMRegistrar.getRegistrationId(appContext).equals("")) {
                            ZmApplication.notifier.startAppSyncBuffer();
                        } else {
                            ZmApplication.notifier.startAppSyncCfg();
                        }
                        ZmApplication.notifier.startAppSyncGet();
                        ZmApplication.notifier.startAppSyncSend();
                    } catch (InterruptedException e) {
                        Logger.error(ZmApplication.class.getName(), "startAppSyncEngine(): " + e.getMessage());
                    }
                }
            }
        };
        Thread t = new Thread(runnable);
        t.setName(getClass().getName() + "startAppSyncEngine-runnable2");
        t.start();
    }

    /**
     * Same four starts as startSyncEngine without the 300 ms pause, with the event sync started
     * before the zone sync. The delayed runnable launches both threads together, so each start
     * method gets called twice.
     */
    private void restartSyncEngine() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    ZmApplication.notifier.startSyncDevice();
                    ZmApplication.notifier.startSyncDeviceCfg();
                    ZmApplication.notifier.startSyncEvent();
                    ZmApplication.notifier.startSyncZone();
                } catch (InterruptedException e) {
                    Logger.error(ZmApplication.class.getName(), "startSyncEngine(): " + e.getMessage());
                }
            }
        };
        Thread t = new Thread(runnable);
        t.setName(getClass().getName() + "startSyncEngine-runnable3");
        t.start();
    }

    public final boolean isGcmPending() {
        return gcmPending;
    }

    public final void clearGcmPending() {
        this.gcmPending = false;
    }

    private static XmppClient xmppClient;

    /**
     * The family chat connects once this device is registered: at the start, and when its account
     * is saved (message 48), which a sign-up does before anything else.
     */
    private static void connectChat() {
        final XmppClient client = xmppClient;
        // Needs both the client and a non-empty stored "deviceId". Otherwise it returns quietly,
        // and a later message 48 calls it again.
        if (client == null || TextUtils.isEmpty(SettingsStoreFactory.create(appContext).getValue("deviceId"))) {
            return;
        }
        // connect runs on its own thread, so the caller, often messageHandler on its looper, is
        // not blocked by the network connection.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                client.connect();
            }
        });
    }

    public static XmppClient getXmppClient() {
        return xmppClient;
    }

    public static ZmApplication getInstance() {
        return instance;
    }

    /** The application, for the screens that pass it on. */
    public static ZmApplication appInstance;

    /** Set once the agenda screen has loaded its events. */
    public static boolean agendaLoaded;

    /** Only a paid account is the full version. */
    public static boolean isFullVersion(Context context) {
        return DeviceAccountStatus.isPremium();
    }

    /**
     * Same as refreshTracking.
     */
    public static void refreshData() {
        refreshTracking();
    }

    /**
     * Sends event 1 to the scheduler and does nothing while onCreate has not yet created it.
     */
    public static void refreshTracking() {
        if (gpsController == null) {
            return;
        }
        gpsController.onEvent(1);
    }

    /**
     * Schedules the splash screen 100 ms ahead with AlarmManager, then kills the process with
     * System.exit(0). The alarm relaunches the app in a new process. FLAG_CANCEL_CURRENT replaces
     * any earlier pending intent with the same request code, and FLAG_IMMUTABLE is required for
     * pending intents on recent API levels.
     */
    public final void restartApp() {
        Context mContext = getApplicationContext();
        Intent mStartActivity = new Intent(mContext, SplashScreen.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * MultiDex.install has to run here, before onCreate, so that classes kept in secondary dex
     * files can load on API levels without native multidex.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    /**
     * Adds timeline events for devices that want to join. It runs only when the stored "userType"
     * is "o", case-insensitively, and this device's own record exists, has an id and is activated.
     * Any missing piece ends it silently.
     */
    public static void notifyJoinRequests() {
        Store datasource = DeviceManager.getStore(appContext);
        List<Device> devices = datasource.getUnread();
        Device admin = datasource.getDevice();
        // Reads the stored setting, not the static userType that refreshUserTypes fills from the
        // device config, so the two can differ.
        String userType = SettingsStoreFactory.create(appContext).getValue("userType");
        if (userType == null) {
            return;
        }
        if (!userType.equalsIgnoreCase("o")) {
            return;
        }
        if (devices == null) {
            return;
        }
        if (devices.size() <= 0) {
            return;
        }
        if (admin == null) {
            return;
        }
        if (admin.getDeviceId() == null) {
            return;
        }
        if (!admin.isActivated()) {
            return;
        }

        EventRepository eventRepository = EventRepositoryFactory.create(appContext);

        // Skips this device itself, devices whose status is not "w", devices already in the
        // waiting list, and devices that already have an event. The same device is therefore never
        // announced twice while it waits.
        for (Device device : devices) {
            if (admin.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                continue;
            }
            if (!device.getStatus().equalsIgnoreCase("w")) {
                continue;
            }
            if (hasWaitingPermission(device.getDeviceId())) {
                continue;
            }
            // Any existing event with this device as sender counts as already shown, whatever its
            // message or status.
            List<Notification3> notifications = eventRepository.filterBy(null, device.getDeviceId());
            if (notifications.size() > 0) {
                // notification already displayed
                continue;
            }
            Notification3 notification = new Notification3();
            notification.setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
            notification.setSenderDeviceId(device.getDeviceId());
            notification.setMessage("deviceJoinPermission");
            notification.setStatus("a");
            notification.setStatusPermission("p");
            notification.setSeverity("normal");
            notification.setPlace("device-timeline");
            notification.setEventType("deviceJoinPermission");

            // Inserts the event and then reloads it by the id insertOrRefresh returns, so the
            // draft below carries the stored copy.
            notification = eventRepository.findById(eventRepository.insertOrRefresh(notification, true));

            // Takes the next draft from MessageRelay, fills it with the device name, type, event
            // and sender, then calls clear() on it.
            EventDraft event = MessageRelay.nextSource();
            event.setLocation(device.getName());
            event.setType("device-join-perrmission");
            event.setEvent(notification);
            event.setSender(device);
            event.clear();

            // Appends the id to the waiting list unless a case-insensitive match is already there.
            // For example, a stored ["a1"] and device "B2" give ["a1","B2"]. Malformed JSON is
            // caught and printed, which leaves the stored list unchanged.
            String deviceId = device.getDeviceId();
            SettingsStore settingsStore = SettingsStoreFactory.create(appContext);
            String waitingDevices = settingsStore.getValue("waitingDevicesPermission");
            JSONArray savedDeviceIds = null;
            boolean added = false;
            try {
                if (waitingDevices != null) {
                    savedDeviceIds = new JSONArray(waitingDevices);
                }
                if (savedDeviceIds == null) {
                    savedDeviceIds = new JSONArray();
                }
                for (int i = 0; i < savedDeviceIds.length(); i++) {
                    if (savedDeviceIds.getString(i).equalsIgnoreCase(deviceId)) {
                        added = true;
                        break;
                    }
                }

                if (!added) {
                    savedDeviceIds.put(deviceId);
                    settingsStore.setValue("waitingDevicesPermission", savedDeviceIds.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each event the repository returns for the filter {"p"}: if the sender is gone, the
     * permission status becomes "d"; if the sender's status is now "a", it becomes "a". Both get
     * the current time. Any other state leaves the event as it is.
     */
    public static void cancelJoinNotifications() {
        EventRepository eventRepository = EventRepositoryFactory.create(appContext);
        Store deviceStore = DeviceManager.getStore(appContext);

        List<Notification3> pending = eventRepository.filterBy(
                new String[]{"p"}, null);
        for (Notification3 notification : pending) {
            boolean needRefresh = false;
            Device device = deviceStore.getByKey(notification.getSenderDeviceId());
            if (device == null || device.getDeviceId() == null) {
                // it is removed
                notification.setStatusPermission("d");
                notification.setStatusTime(Integer.valueOf(ApiUtils.toUnixSeconds(Calendar.getInstance())));
                needRefresh = true;
            } else if (device.getStatus().equalsIgnoreCase("a")) {
                notification.setStatusPermission("a");
                notification.setStatusTime(Integer.valueOf(ApiUtils.toUnixSeconds(Calendar.getInstance())));
                needRefresh = true;
            }

            if (needRefresh) {
                eventRepository.insertOrRefresh(notification, true);

                try {
                    // Only changed events are saved again, and for each one the system
                    // notification whose id equals the event's getCTime() value is cancelled. A
                    // failure there is only logged.
                    int notificationId = notification.getCTime();
                    NotificationManager notificationManager = (NotificationManager) appContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                } catch (Exception e) {
                    Logger.error(ZmApplication.class.getName(), "Error canceling notification. updateDeviceJoinPermissions");
                }
            }
        }
    }

    /**
     * False when no list is stored or the stored JSON cannot be parsed. Otherwise true on a
     * case-insensitive match, so "AB12" matches a stored "ab12".
     */
    private static boolean hasWaitingPermission(String deviceId) {
        SettingsStore settingsStore = SettingsStoreFactory.create(appContext);
        String waitingDevices = settingsStore.getValue("waitingDevicesPermission");
        if (waitingDevices == null) {
            return false;
        }

        try {
            JSONArray deviceIds = new JSONArray(waitingDevices);
            for (int i = 0, l = deviceIds.length(); i < l; i++) {
                if (deviceIds.get(i).toString().equalsIgnoreCase(deviceId)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds the list without every case-insensitive match. For example, ["A","b"] minus "B" is
     * saved as ["A"]. On a parse error nothing is saved and pendingDeviceId keeps its value.
     */
    public static void removeWaitingPermission(String deviceId) {
        SettingsStore settingsStore = SettingsStoreFactory.create(appContext);
        String waitingDevices = settingsStore.getValue("waitingDevicesPermission");
        JSONArray deviceIds;
        JSONArray newDeviceIds = new JSONArray();
        try {
            deviceIds = new JSONArray(waitingDevices);
            for (int i = 0, size = deviceIds.length(); i < size; i++) {
                if (!deviceIds.getString(i).equalsIgnoreCase(deviceId)) {
                    newDeviceIds.put(deviceIds.get(i));
                }
            }
            // pendingDeviceId is cleared just before the new list is saved, on the same path, so
            // message 76 cannot remove the same id twice.
            pendingDeviceId = null;
            settingsStore.setValue("waitingDevicesPermission", newDeviceIds.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final int getLocationState() {
        return this.locationState;
    }

    public final void setLocationState(int status) {
        this.locationState = status;
    }

    /**
     * Checks whether the device's location settings allow high-accuracy requests.
     * setAlwaysShow(true) asks for the dialog to appear even when the user declined it before. The
     * client connects asynchronously and is disconnected in the callback.
     */
    public static void requestLocationSettings(final Activity callContext,
                                               final Runnable success,
                                               final Runnable failure) {
        final GoogleApiClient apiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder settingsRequest = new
                LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        settingsRequest.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                apiClient.disconnect();
                Status status = result.getStatus();
                // Status 0 runs success. Status 6 opens the system dialog, whose answer arrives in
                // callContext.onActivityResult with REQUEST_CHECK_SETTINGS. Status 8502 only logs,
                // and status 16 runs failure. Any other code does nothing, and either Runnable may
                // be null.
                switch (status.getStatusCode()) {
                    case 0:
                        if (success != null) {
                            success.run();
                        }
                        break;
                    case 8502:
                        Logger.debug(appContext.getClass().getName(), "Location settings are " +
                                "inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                    case 6:
                        Logger.debug(appContext.getClass().getName(), "Location settings are not " +
                                "satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            status.startResolutionForResult(callContext, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Logger.debug(appContext.getClass().getName(), "PendingIntent unable to " +
                                    "execute request.");
                        }
                        break;
                    case 16:
                        if (failure != null) {
                            failure.run();
                        }
                        break;
                }
            }
        });
    }

    /**
     * userType changes only when this device's "deviceUserType" config is non-blank; a blank or
     * missing value keeps the previous one. versions is then replaced with the "version" config of
     * every tracked device.
     */
    public static void refreshUserTypes() {
        Store deviceStore = DeviceManager.getStore(appContext);
        Device selfDevice = deviceStore.getDevice();
        if (selfDevice != null && selfDevice.getCfgProperty("deviceUserType") != null &&
                !selfDevice.getCfgProperty("deviceUserType").trim().equals("")) {
            ZmApplication.userType = selfDevice.getCfgProperty("deviceUserType");
        }
        versions = new ArrayList<>();
        List<Device> devices = deviceStore.getAll();
        for (Device device : devices) {
            if (device.isTracked()) {
                versions.add(device.getCfgProperty("version"));
            }
        }
    }

    /**
     * Returns an empty string instead of null, so callers can compare it with equalsIgnoreCase
     * directly.
     */
    public static String getUserType() {
        if (userType != null) {
            return userType;
        } else {
            return "";
        }
    }

    /**
     * A missing list is built first through refreshUserTypes. A version string that fails to parse
     * as a float counts as 0.0, so it is never below a positive requested version.
     */
    public static boolean isVersionSupported(Float version) {
        Float defaultVersion = 0.0f;
        if (versions == null) {
            refreshUserTypes();
        }
        // With exactly one tracked device, the requested version is compared with this app's
        // installed versionName instead. For example, versionName "4.14" gives 4.14f, so a request
        // of 4.2f returns false and a request of 4.14f returns true. If the package lookup fails,
        // the device list loop below decides.
        if (versions.size() == 1) {
            try {
                String myVersion = appContext.getPackageManager().getPackageInfo(appContext
                        .getPackageName(), 0).versionName;
                Float installedVersion;
                try {
                    // Strings that start with "0.0." lose that prefix and keep only the first dot.
                    // For example, "0.0.41.2.3" becomes "41.2.3", then "41" + "23" = "4123", which
                    // parses as 4123.0.
                    if (myVersion.startsWith("0.0.")) {
                        String v = myVersion.replaceFirst("0.0.", "");
                        myVersion = v.substring(0, 2) + v.substring(2).replace(".", "");
                    }
                    installedVersion = Float.valueOf(myVersion);
                } catch (NumberFormatException e) {
                    installedVersion = defaultVersion;
                }
                int compare = version.compareTo(installedVersion);
                return compare <= 0;
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the versions reported by the devices
            }
        }
        // Returns false as soon as any tracked device reports a version below the requested one.
        // The result is true only when the requested version is at or below every entry that a
        // device reported, and an empty list yields true. Values compare as floats, so "4.9" ranks
        // above "4.14".
        for (String deviceVersion : versions) {
            if (deviceVersion == null) {
                continue;
            }
            Float parsedVersion;
            try {
                if (deviceVersion.startsWith("0.0.")) {
                    String v = deviceVersion.replaceFirst("0.0.", "");
                    deviceVersion = v.substring(0, 2) + v.substring(2).replace(".", "");
                }
                parsedVersion = Float.valueOf(deviceVersion);
            } catch (NumberFormatException e) {
                parsedVersion = defaultVersion;
            }
            if (version.compareTo(parsedVersion) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Created and started in onCreate. Several message cases check it for null, but the resume,
     * pause and 89/90 paths use it directly.
     */
    static SyncScheduler gpsController;

    /**
     * new Handler() with no looper binds to the looper of the thread that initialises this class.
     * Every task therefore runs on that thread, one message at a time, and a slow callback delays
     * the next message.
     */
    public static Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msgA) {
            // Each case runs its slot or slots only when they are non-null and then returns. Codes
            // with no case, and code 86, are dropped without any action.
            switch (msgA.what) {
                case 50:
                    if (task50 != null) {
                        task50.run();
                    }
                    return;
                case 51:
                    if (task51 != null) {
                        task51.run();
                    }
                    return;
                case 52:
                    if (task52 != null) {
                        task52.run();
                    }
                    return;
                case 53:
                    if (task53 != null) {
                        task53.run();
                    }
                    return;
                case 9:
                    if (task9 != null) {
                        task9.run();
                    }
                    return;
                case 10:
                    if (task10 != null) {
                        task10.run();
                    }
                    return;
                case 10001:
                    if (task10001 != null) {
                        task10001.run();
                    }
                    return;
                case 86:

                    return;
                case 13:
                    if (task13 != null) {
                        task13.run();
                    }
                    return;
                case 14:
                    if (task14 != null) {
                        task14.run();
                    }
                    return;
                // For the paired codes 29 to 33, the A slot always runs before the B slot, so two
                // screens can both react to one message.
                case 29:
                    if (task29A != null) {
                        task29A.run();
                    }
                    if (task29B != null) {
                        task29B.run();
                    }
                    return;
                case 30:
                    if (task30A != null) {
                        task30A.run();
                    }
                    if (task30B != null) {
                        task30B.run();
                    }
                    return;
                case 31:
                    if (task31A != null) {
                        task31A.run();
                    }
                    if (task31B != null) {
                        task31B.run();
                    }
                    return;
                case 32:
                    if (task32A != null) {
                        task32A.run();
                    }
                    if (task32B != null) {
                        task32B.run();
                    }
                    return;
                case 33:
                    if (task33A != null) {
                        task33A.run();
                    }
                    if (task33B != null) {
                        task33B.run();
                    }
                    return;
                case 34:
                    if (task34 != null) {
                        task34.run();
                    }
                    return;
                case 35:
                    if (task35 != null) {
                        task35.run();
                    }
                    return;
                case 36:
                    if (task36 != null) {
                        task36.run();
                    }
                    return;
                case 37:
                    // AlertNotifier runs on every message 37, whether or not task37 is set.
                    new AlertNotifier(ZmApplication.instance).run();
                    if (task37 != null) {
                        task37.run();
                    }
                    return;
                case 39:
                    if (task39 != null) {
                        task39.run();
                    }
                    return;
                case 40:
                    if (task40 != null) {
                        task40.run();
                    }
                    return;
                case 41:
                    if (task41 != null) {
                        task41.run();
                    }
                    return;
                // Runs all three slots in A, B, C order. If this device's stored record is
                // activated, it then cancels the system notification with id 3. It always
                // refreshes userType and versions last.
                case 1:
                    if (task1A != null) {
                        task1A.run();
                    }
                    if (task1B != null) {
                        task1B.run();
                    }
                    if (task1C != null) {
                        task1C.run();
                    }
                    String deviceId = SettingsStoreFactory.create(appContext).getValue("deviceId");
                    if (!TextUtils.isEmpty(deviceId)) {
                        Device selfDevice = DeviceManager.getStore(appContext).getByKey(deviceId);
                        if (selfDevice != null && !TextUtils.isEmpty(selfDevice.getDeviceId()) && selfDevice.isActivated()) {
                            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.cancel(3);
                        }
                    }
                    refreshUserTypes();
                    return;
                case 2:
                    if (task2 != null) {
                        task2.run();
                    }
                    return;
                // Also runs task1B, so the device-changed callback fires for message 3 as well as
                // message 1.
                case 3:
                    if (task3A != null) {
                        task3A.run();
                    }
                    if (task1B != null) {
                        task1B.run();
                    }
                    return;
                case 38:
                    // Shows the rating card 5000 ms (5 s) later, on the same looper thread,
                    // through a new Handler.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RatingCard.showRatingCard(appContext, true);
                        }
                    }, 5000);
                    return;
                case 4:
                    if (task4 != null) {
                        task4.run();
                    }
                    return;
                case 6:
                    if (task6 != null) {
                        task6.run();
                    }
                    return;
                case 5:
                    if (task5 != null) {
                        task5.run();
                    }
                    return;
                // Runs task76 first, so the callback can still read pendingDeviceId before
                // removeWaitingPermission takes it out of the list and clears it.
                case 76:
                    if (task76 != null) {
                        task76.run();
                    }
                    removeWaitingPermission(pendingDeviceId);
                    return;
                // Clears pendingDeviceId without touching the stored waiting list, so the device
                // stays marked as waiting.
                case 77:
                    if (task77 != null) {
                        task77.run();
                    }
                    pendingDeviceId = null;
                    return;
                case 78:
                    notifyJoinRequests();
                    return;
                case 79:
                    if (task79 != null) {
                        task79.run();
                    }
                    return;
                case 80:
                    if (task80 != null) {
                        task80.run();
                    }
                    return;
                case 81:
                    if (task81 != null) {
                        task81.run();
                    }
                    return;
                // Runs both agenda slots and then always reschedules every agenda alarm, even when
                // neither slot is set.
                case 83:
                    if (task83A != null) {
                        task83A.run();
                    }
                    if (task83B != null) {
                        task83B.run();
                    }
                    AgendaEditorBase.scheduleAllAlarms();
                    return;
                case 82:
                    if (task82 != null) {
                        task82.run();
                    }
                    return;
                case 84:
                    if (task84 != null) {
                        task84.run();
                    }
                    return;
                case 85:
                    if (task85 != null) {
                        task85.run();
                    }
                    return;
                case 87:
                    if (task87 != null) {
                        task87.run();
                    }
                    return;
                case 88:
                    cancelJoinNotifications();
                    return;
                // Messages 89 and 90 send events 4 and 5 and set trackingPaused to false and true;
                // nothing in this class reads the flag.
                case 89://resume
                    gpsController.onEvent(4);
                    trackingPaused = false;
                    return;
                case 90:
                    gpsController.onEvent(5);
                    trackingPaused = true;
                    return;
                case 91:
                    if (task91A != null) {
                        task91A.run();
                    }
                    if (task91B != null) {
                        task91B.run();
                    }
                    return;
                case 92:
                    if (task92A != null) {
                        task92A.run();
                    }
                    if (task92B != null) {
                        task92B.run();
                    }
                    return;
                case 93:
                    if (task93 != null) {
                        task93.run();
                    }
                    return;
                case 94:
                    // A member's real-time request, from NotificationSync.
                    RealTimeRunnable.sendRealTimeRequest(msgA.getData().getString("requestData"));
                    return;
                case 95:
                    // A member's check-in request: a fresh fix, stored as a check-in reading (as
                    // CheckinPoller asks for its own, once the engine is there).
                    if (instance != null && instance.getDataAcquirer() != null) {
                        instance.getDataAcquirer().acquireLocation(true);
                    }
                    return;
                // Chat connects before task48 runs. If the device id has just been saved, this is
                // when connectChat's guard first lets the connection through.
                case 48:
                    connectChat();
                    if (task48 != null) {
                        task48.run();
                    }
                    return;
                case 54:
                    if (task54 != null) {
                        task54.run();
                    }
                    return;
                case 55:
                    if (task55 != null) {
                        task55.run();
                    }
                    return;
                case 56:
                    if (task56 != null) {
                        task56.run();
                    }
                    return;
                case 57:
                    if (task57 != null) {
                        task57.run();
                    }
                    return;
                case 58:
                    if (task58 != null) {
                        task58.run();
                    }
                    return;
                case 59:
                    if (task59 != null) {
                        task59.run();
                    }
                    return;
                // Reads "deviceToCheckin" from the message data, marks it false in
                // CheckinPoller.pendingDevices and selects it, all before task61 runs. A missing
                // key stores a null id.
                case 61:
                    String deviceToCheckin = msgA.getData().getString("deviceToCheckin");
                    CheckinPoller.pendingDevices.put(deviceToCheckin, false);
                    CheckinPoller.selectedDeviceId = deviceToCheckin;
                    if (task61 != null) {
                        task61.run();
                    }
                    return;
                case 62:
                    if (task62A != null) {
                        task62A.run();
                    }
                    if (task62B != null) {
                        task62B.run();
                    }
                    if (task62C != null) {
                        task62C.run();
                    }
                    return;
                // Message 64 runs the same B and C slots as message 62 but skips task62A.
                case 64:
                    if (task62B != null) {
                        task62B.run();
                    }
                    if (task62C != null) {
                        task62C.run();
                    }
                    return;
                // Codes 65 and 69 send event 1 before their slot; codes 67, 68, 72 and 73 send
                // event 6 before theirs. The scheduler is skipped while it is null.
                case 65:
                    if (gpsController != null) {
                        gpsController.onEvent(1);
                    }
                    if (task65 != null) {
                        task65.run();
                    }
                    return;
                case 66:
                    if (task66 != null) {
                        task66.run();
                    }
                    return;
                case 67:
                    if (gpsController != null) {
                        gpsController.onEvent(6);
                    }
                    if (task67 != null) {
                        task67.run();
                    }
                    return;
                case 68:
                    if (gpsController != null) {
                        gpsController.onEvent(6);
                    }
                    if (task68 != null) {
                        task68.run();
                    }
                    return;
                case 73:
                    if (gpsController != null) {
                        gpsController.onEvent(6);
                    }
                    if (task73 != null) {
                        task73.run();
                    }
                    return;

                case 69:
                    if (gpsController != null) {
                        gpsController.onEvent(1);
                    }
                    if (task69 != null) {
                        task69.run();
                    }
                    return;
                case 70:
                    if (task70 != null) {
                        task70.run();
                    }
                    return;
                case 71:
                    if (task71 != null) {
                        task71.run();
                    }
                    return;
                case 72:
                    if (gpsController != null) {
                        gpsController.onEvent(6);
                    }
                    if (task72 != null) {
                        task72.run();
                    }
                    return;
            }
        }
    };
    private static boolean trackingPaused = false;
    public static long lastTimestamp = 0L;
    public static boolean initialized = false;

    /**
     * Looper thread whose run names the thread, prepares a looper, creates checkinHandler on it
     * and then blocks in Looper.loop. Work posted to checkinHandler therefore runs on this thread,
     * but only after start() and after run has assigned the field.
     */
    public final class CheckinThread extends Thread {
        public Handler checkinHandler;

        @Override
        public final void run() {
            setName("zmCheckinChecker");
            Looper.prepare();
            checkinHandler = new Handler();
            Looper.loop();
        }
    }
    /**
     * Kept as a Float, so it can be passed directly to isVersionSupported or isAtLeastVersion,
     * where it compares numerically as 4.14.
     */
    public static final Float minVersion = 4.14f;
    public static boolean startupDone = false;
    public static boolean debugMode = false;
}
