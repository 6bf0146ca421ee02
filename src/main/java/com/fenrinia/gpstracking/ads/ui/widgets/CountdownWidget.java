package com.fenrinia.gpstracking.ads.ui.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This is making up a part of our Countdown
 * Button View
 * <p>
 * This is a widget which simply displays
 * the remaining time in this format:
 * <p>
 * [ 00 : 02 ]   -> [min : sec]
 */

public class CountdownWidget extends LinearLayout {

    // region Constructors
    public CountdownWidget(Context context) {
        super(context);
        // When this view is inflated from XML, the constructor runs before its children exist, so
        // these lookups can return null. updateDisplay() binds again if they did.
        bindViews();
    }

    public CountdownWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public CountdownWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CountdownWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindViews();
    }

    // endregion

    // Remaining time (in milliseconds)
    private int remainingMillis = 0;

    // True until the first tick has run
    private boolean running = true;

    // Delay before the next tick
    private int tickMillis = 0;

    // Our calendar, used to split the remaining time into minutes and seconds
    private Calendar calendar;

    // Minutes view
    private TextView minutesView;

    // Seconds view
    private TextView secondsView;

    // Minutes label
    private TextView minutesLabelView;

    // Seconds label
    private TextView secondsLabelView;

    // onFinish listener
    private OnFinishListener listener;

    // region Public helpers

    // Invoked when countdown is finished
    public interface OnFinishListener {
        void onFinish();
    }

    // endregion

    /**
     * This method binds our widget views from the XML to our object instance and sets up our calendar
     */
    private void bindViews() {
        // UTC keeps the time-zone offset out of the split, so 197000 ms reads as MINUTE 3 and
        // SECOND 17.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        minutesView = findViewById(R.id.tvMinutes);
        secondsView = findViewById(R.id.tvSeconds);
        minutesLabelView = findViewById(R.id.tvMinutesLabel);
        secondsLabelView = findViewById(R.id.tvSecondsLabel);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * This method sets our countdown duration
     *
     * @param duration new duration (seconds)
     */
    public final void setDuration(int duration) {
        // Zero or negative values are ignored, and the previous remaining time stays. Because of
        // the int multiply, values above 2147483 seconds overflow.
        if (duration <= 0) {
            return;
        }
        remainingMillis = duration * 1000;
    }

    /**
     * This method actually starts our countdown
     */
    public final void startCountdown() {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one. Each call starts its own self-reposting chain, so call it once per
        // countdown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the first tick uses a 0 ms delay, so the starting time shows at once. Every
                // later tick waits 1000 ms.
                if (running) {
                    tickMillis = 1000;
                    running = false;
                }

                updateDisplay();

                remainingMillis = remainingMillis - 1000;
                // ">= 0" lets one more tick show 00 : 00. With 3 seconds the display reads 03, 02,
                // 01, 00, and onFinish fires 3 s after the start.
                if (remainingMillis >= 0) {
                    startCountdown();
                    return;
                }
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }, tickMillis);
    }

    // Next ticks will be every 1000 ms = 1 second

    public final void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    /**
     * This method updates our countdown display
     * <p>
     * Called internally, only
     */
    private void updateDisplay() {
        if (minutesView == null || secondsView == null) {
            bindViews();
        }

        // Zero or below is drawn directly, without going through the calendar.
        if (remainingMillis <= 0) {
            minutesView.setText("00");
            secondsView.setText("00");
            return;
        }

        // Only MINUTE and SECOND are read, so whole hours are dropped: 3700000 ms shows as 01 :
        // 40.
        calendar.setTimeInMillis(remainingMillis);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        @SuppressLint("DefaultLocale") String minutesStr = String.format("%02d", minutes);
        @SuppressLint("DefaultLocale") String secondsStr = String.format("%02d", seconds);
        minutesView.setText(minutesStr);
        secondsView.setText(secondsStr);
    }
}
