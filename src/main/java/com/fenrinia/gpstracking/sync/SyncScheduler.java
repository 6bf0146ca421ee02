package com.fenrinia.gpstracking.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.background.BackgroundServiceFactory;
import com.brarinix.fenrinia.api.messages.MessageSinkFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.task.TaskFactory;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;

/**
 * Syncs on its own looper thread, waiting between runs for the next entry of the current interval
 * table. States are 1 normal, 2 idle, 3 slow, 4 stop and 6 fast. All of this is static, so it is
 * shared by every scheduler.
 */
public final class SyncScheduler {

    /**
     * Seconds between runs: 12 × 5 s, 6 × 10 s, 6 × 15 s, 8 × 20 s, then 40 s, about 410 s in
     * total.
     */
    private static Integer[] normalIntervals = {
            5,5,5,5,5,5,5,5,5,5,
            5,5,10,10,10,10,10,10,15,15,
            15,15,15,15,20,20,20,20,20,20,
            20,20,40
        };
    private static Integer[] fastIntervals = { 30, 30 };
    private static Integer[] slowIntervals = { 3 * 60 };
    private static Integer[] idleIntervals = { 1 * 60, 1 * 60, 1 * 60 };
    /**
     * -1 makes the delay non-positive, so the task returns without syncing or rescheduling.
     */
    private static Integer[] stopIntervals = { -1 };

    private static int state = 1;
    private SettingsStore settings;
    private static int intervalIndex = 0;
    private static Integer[] currentIntervals = null;

    private Context context;
    private SyncLooperThread looperThread;
    private SyncTask syncTask;


    public SyncScheduler(ZmApplication context) {
        this.context = context.getApplicationContext();
        this.settings = SettingsStoreFactory.create(this.context);
        currentIntervals = normalIntervals;
        syncTask = new SyncTask();
        looperThread = new SyncLooperThread();
    }

    /**
     * Starts the thread only once. Offline it picks stop mode, otherwise normal or slow, then
     * posts a run right away.
     */
    public final void startSync() {
        if (!looperThread.isAlive()) {
            looperThread.start();
        }
        while (looperThread.handler == null) {
            // run() makes the handler once its Looper is prepared.
            Thread.yield();
        }

        if (looperThread != null
                && looperThread.handler != null
                && syncTask != null) {
            looperThread.handler.removeCallbacks(syncTask);
        }

        if (!AppUtils.isNetworkAvailable(this.context)) {
            enterStopMode();
            looperThread.handler.post(syncTask);
        } else {
            chooseMode();
        }  // end else
    }

    private void rescheduleSync() {
        if (looperThread != null && looperThread.handler != null) {
            // Clears every pending run, including the fresh SyncTask objects that run() posts, so
            // only one chain remains.
            looperThread.handler.removeCallbacksAndMessages(null);
        }

        if (looperThread != null
                && looperThread.handler != null
                && syncTask != null) {
            looperThread.handler.post(syncTask);
        }
    }

    // Switches the interval table according to the current state and the event code.
    public final void onEvent(int evt) {
        // Event 1 always switches to normal. Event 4 switches to stop from any other state, event
        // 6 to fast only from normal, and event 5 leaves stop through chooseMode(). Any other code
        // is ignored.
        switch (state) {
            case 1: {
                if (evt == 1) {
                    enterNormalMode();
                } else if (evt == 6) {
                    // This does not reschedule, so the fast table takes effect after the pending
                    // delay.
                    state = 6;
                    intervalIndex = 0;
                    currentIntervals = fastIntervals;
                } else if (evt == 4) {
                    enterStopMode();
                }
                break;
            }

            case 6: {
                if (evt == 1) {
                    enterNormalMode();
                } else if (evt == 4) {
                    enterStopMode();
                }
                break;
            }

            case 2: {
                if (evt == 1) {
                    enterNormalMode();
                } else if (evt == 4) {
                    enterStopMode();
                }
                break;
            }

            case 3: {
                if (evt == 1) {
                    enterNormalMode();
                } else if (evt == 4) {
                    enterStopMode();
                }
                break;
            }


            case 4: {
                if (evt == 1) {
                    enterNormalMode();
                } else if (evt == 5) {
                    chooseMode();
                }
                break;
            }

        }
    }

    /**
     * Does not reschedule. Callers post the next run themselves when it must apply at once.
     */
    private static void enterSlowMode() {
        state = 3;
        intervalIndex = 0;
        currentIntervals = slowIntervals;
    }

    private void enterNormalMode() {
        state = 1;
        intervalIndex = 0;
        currentIntervals = normalIntervals;
        rescheduleSync();
    }

    private static void enterStopMode() {
        state = 4;
        intervalIndex = 0;
        currentIntervals = stopIntervals;
    }

    /**
     * Visible activity leads to normal, otherwise slow. Both reschedule immediately.
     */
    private void chooseMode() {
        if (ZmApplication.isActivityVisible()) {
            enterNormalMode();
        } else {
            enterSlowMode();
            rescheduleSync();
        }  // end else
    }

    final class SyncTask implements Runnable {

        @Override
        public final void run() {
            // Without a device id no next run is posted, and the chain stops until it is posted
            // again.
            if (TextUtils.isEmpty(settings.getValue("deviceId"))) {
                return;
            } // end if
            long millis;
            if (currentIntervals == null) {
                // Without an interval table the next run follows after 180 ms.
                millis = 180L;
            } else {
                // When the table runs out, normal keeps repeating 40 s while visible and otherwise
                // drops to slow. Slow repeats 3 min, fast falls to idle, and both idle and stop
                // fall to slow.
                if (intervalIndex >= currentIntervals.length) {
                    if (state == 1) {
                        if (ZmApplication.isActivityVisible()) {
                            intervalIndex = (currentIntervals.length - 1);
                        } else {
                            enterSlowMode();
                        } // end else
                    } // end if

                    if (state == 3) {
                        intervalIndex = (currentIntervals.length - 1);
                    } // end if


                    if (state == 2) {
                        enterSlowMode();
                    } // end if

                    if (state == 6) {
                        state = 2;
                        intervalIndex = 0;
                        currentIntervals = idleIntervals;
                    } // end if

                    if (state == 4) {
                        enterSlowMode();
                    } // end if
                } // end if
                // For slow, 180 × 1000 = 180000 ms.
                long interval = currentIntervals[intervalIndex];
                intervalIndex++;
                millis = (interval * 1000L);
            } // end else
            if (millis <= 0) {
                return;
            } // end if
            syncData();
            // A new object is posted each time, so removeCallbacks(syncTask) in startSync only
            // matches the first run.
            looperThread.handler.postDelayed(new SyncTask(), millis);
        }  // end run

        private synchronized void syncData() {
            // Runs tasks, flushes pending messages and starts background services, in that order.
            TaskFactory.create(context).execute();
            MessageSinkFactory.create(context).flush();
            BackgroundServiceFactory.create(context).startServices();
        }  //end method syncData

    }  // end class


    final class SyncLooperThread extends Thread {
        public volatile Handler handler;

        @Override
        public final void run() {
            setName ("DeviceCommSyncLooper");
            Looper.prepare();
            // Stays null until this thread reaches this line.
            handler = new Handler();
            Looper.loop();
        }

    }

}  // end class
