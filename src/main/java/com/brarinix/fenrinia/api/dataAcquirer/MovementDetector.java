package com.brarinix.fenrinia.api.dataAcquirer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;

import com.brarinix.fenrinia.api.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Samples the accelerometer for a short window and decides on movement from how far the magnitudes
 * spread around their mean.
 */
public final class MovementDetector implements SensorEventListener {
    private Context appContext = null;

    private Sensor mAccelerometer = null;

    private SensorManager sensorManager;

    private int mSensorDelay = SensorManager.SENSOR_DELAY_FASTEST;

    /**
     * The window is measured from start(). The decision is made on the first sensor event arriving
     * more than 1500 ms later, not on a timer.
     */
    private long mSamplingWindowMillis = 1500; // 1.5 seconds

    private int mSampleCounter = 0;

    private List<Float> mMagnitudes = null;

    private PowerManager.WakeLock mWakeLock;

    private String mRawLog = "";

    private long startTime, stopTime;

    private int mSamplesInWindow = 0;

    private boolean mMovementDetected = false;

    private boolean mSampling = false;

    private boolean mAutoStop = true;

    private Runnable mOnStopListener = null;

    private String mLogFile = "zmAccelerometer.log";

    private boolean mDebugLogging = false;

    /**
     * 
     * Basic constructor
     * 
     * @param context
     */
    public MovementDetector(Context context) {
        appContext = context;
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        mMagnitudes = new ArrayList<Float>();
    }

    /**
     * 
     * Enables stopping automatically once the sampling window has elapsed
     * 
     */
    public final void enableAutoStop() {
        mAutoStop = true;
    }

    /**
     * 
     * @return true if movement detected
     */
    public final boolean isMovementDetected() {
        return mMovementDetected;
    }

    /**
     * 
     * Set a task to run when detector stops
     * 
     * @param runnable
     */
    public final void setOnStoppedListener(Runnable runnable) {
        mOnStopListener = runnable;
    }

    /**
     * 
     * Start sampling
     * 
     */
    @SuppressWarnings("deprecation")
    public final void start() {
        // Prevents a second start while sampling, which would acquire another wake lock and reset
        // the window mid-run.
        if (mSampling) {
            return;
        }

        if (sensorManager == null) {
            return;
        }

        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        mAccelerometer = sensors.size() == 0 ? null : sensors.get(0);

        // Without an accelerometer no event would ever call stop(), so no wake lock is taken.
        if (mAccelerometer == null) {
            return;
        }
        sensorManager.registerListener(this, mAccelerometer, mSensorDelay);

        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZmSamplingInProgress");

        // A partial wake lock keeps the CPU running so sensor events keep arriving with the screen
        // off. It is released in stop().
        mWakeLock.acquire();
        mSampleCounter = 0;
        mSamplesInWindow = 0;
        mSampling = true;
        mRawLog = "";
        mMagnitudes.clear();
        // The window clock starts only after all counters and buffers are cleared.
        startTime = System.currentTimeMillis();
    }

    /**
     * 
     * Stop sampling
     * 
     */
    private void stop() {
        if (mSampling) {
            Logger.debug(getClass().getName(), "Stoping: mSampleCounter: " + mSampleCounter);
            // Released only while sampling, so each start() is matched by one release.
            mWakeLock.release();
            mWakeLock = null;
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                Logger.debug(getClass().getName(), "Stoping: mSensorManager found!");
            }

            stopTime = System.currentTimeMillis();

            if (mDebugLogging) {
                writeLog("RAW DATA: ", true);
                writeLog(mRawLog, false);
                writeLog("AMPL DATA: ", true);
                for (Float val : mMagnitudes) {
                    writeLog(String.valueOf(val), false);
                }
                long elapsed = (stopTime - startTime) / 1000;
                String lastValue = "Sampling stopped after " + elapsed + " seconds (" + elapsed
                        / 60 + " minutes), (milisecons: " + (stopTime - startTime) + ") "
                        + mSampleCounter + " samples";
                Logger.info(getClass().getName(), lastValue);
                writeLog(lastValue, true);
            }

        }
        // Runs before mSampling is cleared and after the caller has set mMovementDetected, so the
        // listener can read the result.
        if (mOnStopListener != null) {
            mOnStopListener.run();
        }
        mSampling = false;
    }

    /**
     * 
     * Detect if movement was found or not
     * 
     * @return true if movement was detected
     */
    private boolean detectMovement() {
        if (mMagnitudes == null) {
            return false;
        }
        // Iterates a snapshot copy rather than the live list.
        List<Float> magnitudes = new ArrayList<Float>(mMagnitudes);
        if (magnitudes.isEmpty()) {
            return false;
        }

        float sum = 0;
        for (Float magnitude : magnitudes) {
            if (magnitude != null) {
                sum += magnitude;
            }
        }
        // Divides by mSampleCounter, which equals the list size because every event adds exactly
        // one magnitude.
        float avg = sum / mSampleCounter;

        float devSum = 0;
        for (Float magnitude : magnitudes) {
            if (magnitude != null) {
                float dev = magnitude - avg;

                // Absolute value
                if (dev < 0) {
                    dev = -dev;
                }

                devSum += dev;
            }
        }

        // The threshold is 0.35 per sample, so the test is mean absolute deviation above 0.35.
        // Example: 100 samples give a threshold of 35; devSum 40 counts as movement, 30 does not.
        float mMovementThreshold = mSampleCounter * 0.35f;
        boolean areaExceedsThreshold = devSum > mMovementThreshold;

        String msg2 = "mSampleCounter: " + mSampleCounter + " mSamplesInWindow: "
                + mSamplesInWindow + " avg: " + avg + " devSum: " + devSum
                + " mMovementThreshold: " + mMovementThreshold + " movement found: "
                + areaExceedsThreshold;
        Logger.info(getClass().getName(), msg2);
        writeLog(msg2, true);

        return areaExceedsThreshold;
    }

    /**
     * 
     * Write a line to the log file
     * 
     * @param message
     * @param time
     */
    private void writeLog(String message, boolean time) {
        // Nothing is written unless mDebugLogging is on, and it starts false.
        if (!mDebugLogging) {
            return;
        }

        if (time) {
            Date d = new Date();
            message = d.toString() + "\t" + d.getTime() + "\t" + message;
        }

        try {
            File root = Environment.getExternalStorageDirectory();
            File logFile = new File(root, mLogFile);

            // Opens in append mode and closes after each line, so every line reaches the file
            // immediately.
            PrintWriter output = new PrintWriter(new FileWriter(logFile, true));
            output.println(message);
            output.close();
        } catch (Exception e) {
            Logger.logException(this.getClass().getName(), "applog", e);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (!mSampling) {
            return;
        }

        mSampleCounter++;
        float[] values = event.values;
        // Squares are summed in double. At rest the magnitude is about gravity, e.g. (0, 0, 9.81)
        // gives 9.81, so movement shows as deviation, not as magnitude.
        double magnitude = Math.sqrt((double) values[0] * values[0] + (double) values[1] * values[1]
                + (double) values[2] * values[2]);
        mMagnitudes.add((float) magnitude);

        if (mDebugLogging) {
            mRawLog += values[0] + "\t" + values[1] + "\t" + values[2] + "\t" + magnitude + "\n";
        }

        // Checked on every event. With auto stop off, the decision is recomputed on each later
        // event.
        if (System.currentTimeMillis() - startTime > mSamplingWindowMillis) {
            mMovementDetected = detectMovement();
            if (mAutoStop) {
                stop();
            }
            Logger.debug(getClass().getName(), "Moviment detected: " + mMovementDetected);
        }
    }
}
