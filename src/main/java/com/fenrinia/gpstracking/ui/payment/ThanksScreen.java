/*
 * Post-purchase confirmation screen. onCreate wires a support link and a return button, renders
 * the success text as HTML, and clears the device store on a background thread. The return button,
 * the home item and a released back key all call goToMain, which starts the main screen in a fresh
 * task only when a device id is stored; otherwise the screen stays open. Start and stop bracket an
 * analytics session.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class ThanksScreen extends ZmActivity {
    public static Store fenriniaSession;
    private View.OnClickListener supportClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The address comes from a string resource and opens in whatever app handles
            // ACTION_VIEW for it; startActivity throws ActivityNotFoundException if none does.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.support_url)));
            startActivity(intent);
        }
    };
    private Button returnButton;
    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goToMain();
        }
    };
    private Context context;

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(ThanksScreen.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyStatusBarColor(this);

        setContentView(R.layout.thanks_screen);

        // Kept in a field because goToMain and the background setup read it later.
        this.context = this;

        TextView tvLabel = (TextView) findViewById(R.id.tvSupport);
        tvLabel.setOnClickListener(supportClickListener);
        returnButton = (Button) findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(closeClickListener);

        tvLabel = (TextView) findViewById(R.id.tvCaptionText);
        tvLabel.setText(Html.fromHtml(this.context.getResources().getString(R.string.payment_success_text)));

        // fenriniaSession is static, so each new instance replaces the one shared by the whole
        // class.
        fenriniaSession = DeviceManager.getStore(this.context);
        // clearAll runs on a new worker thread so onCreate does not wait for it; Looper.prepare
        // first gives that thread a Looper, which any Handler created during the call requires.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                fenriniaSession.clearAll();
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled without doing anything.
        if (item == null)
            return true;

        int id = item.getItemId();


        // The home item goes to the main screen instead of the default up navigation.
        if (id == android.R.id.home) {
            goToMain();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Tracks the back key so that it can be handled when released
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event is tracked, and returning true stops the default back
        // handling; repeats with a count above zero fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Releasing a tracked back key returns to the main screen
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // isCanceled excludes presses cancelled before release, so only a normal release
        // navigates.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.isTracking()
                && !event.isCanceled()) {

            goToMain();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void goToMain() {
        // An empty or missing deviceId leaves the user on this screen; otherwise NEW_TASK with
        // CLEAR_TASK removes every activity of the current task and starts Main as its root.
        SettingsStore settings = SettingsStoreFactory.create(context);
        String deviceId = settings.getValue("deviceId");
        if (!TextUtils.isEmpty(deviceId)) {
            Intent openAccountActivity = new Intent(context, Main.class);
            openAccountActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(openAccountActivity);

        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "afterUpgradeOk_actSelf");
    }

    @Override
    protected void onStop() {

        super.onStop();

        AnalyticsTracker.endSession();
    }
}
