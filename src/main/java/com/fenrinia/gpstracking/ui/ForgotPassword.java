/*
 * Lets a user ask the server to send a password reminder to an email address. onCreate pre-fills
 * the email field from the device owner's info and wires the continue button. A tap checks
 * connectivity, shows a progress dialog and runs a RemoteActionSync request on a background
 * thread. The two result runnables are never called in this file: onStart hands them to
 * ZmApplication through setTask55 and setTask54, and onStop clears them, so they are registered
 * only between those calls. Each result runnable dismisses progressDialog and shows its own
 * dialog.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.RemoteActionSync;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

/**
 * ForgotPassword is used to send password reminding to the user's email.
 */
public class ForgotPassword extends ZmActivity {

    private TextView titleView;
    private TextView descriptionView;
    private Context context;
    private SettingsStore apiClient;
    /**
     * Built lazily on the first offline tap and reused on every later offline tap.
     */
    protected AlertDialog connectionErrorDialog;
    /**
     * Replaced on every request, so the result runnables dismiss only the most recent progress
     * dialog.
     */
    protected AlertDialog progressDialog;
    /**
     * Holds whichever result dialog was shown last, the success dialog as well as the error one.
     */
    protected AlertDialog errorDialog;

    /**
     * Returns early in three cases: no network (after showing the connection dialog), no email
     * field in the layout, or an empty email. Only when all three checks pass does it show
     * progress and start the request.
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // check if network connection is available
            if (!AppUtils.isNetworkAvailable(context)) {
                if (connectionErrorDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.signin_conn_error_title);
                    builder.setMessage(R.string.need_connection_internet);
                    builder.setNeutralButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    connectionErrorDialog = builder.create();
                }

                // The isShowing check keeps repeated offline taps from calling show on a dialog
                // that is already on screen.
                if (connectionErrorDialog != null && !connectionErrorDialog.isShowing()) {
                    connectionErrorDialog.show();
                }

                return;
            }

            final EditText emailField = (EditText) findViewById(R.id.etLogin);
            if (emailField == null)
                return;

            final String email = emailField.getText().toString();
            // An empty email sends no request and gives the user no feedback.
            if (TextUtils.isEmpty(email))
                return;

            // create and show the progress dialog
            View progressView = getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
            ProgressBar pb = (ProgressBar) progressView.findViewById(R.id.pbDialogProgress);
            // Tints the indeterminate spinner with the app's primary colour; SRC_IN keeps the
            // spinner's shape and replaces its colour.
            pb.getIndeterminateDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
            TextView textView = (TextView) progressView.findViewById(R.id.tvDialogMessage);
            textView.setText(getString(R.string.getting_data_from_server));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(progressView);
            progressDialog = builder.create();

            // Cancelling only hides the dialog; nothing here stops the request thread.
            progressDialog.setCancelable(true);
            progressDialog.show();

            // start the recover password request
            new Thread(new Runnable() {

                // Runs on a thread named after this class plus "-RequestForgotPassword", so the
                // request stays off the UI thread.
                public void run() {
                    // Gives this worker thread a Looper, which Android requires before a Handler
                    // can be created on the thread; Looper.loop is not called here.
                    Looper.prepare();
                    // Send forget password request for synchronization
                    RemoteActionSync t = new RemoteActionSync(context);
                    // The email was read into a final local before the thread started, so edits
                    // made after the tap do not change the request.
                    t.setEmail(email);
                    t.runSync();
                }
            }, ForgotPassword.this.getClass().getName() + "-RequestForgotPassword").start();

        }

    };
    private ZmApplication app;

    /**
     * Builds the dialog around its own TextView instead of setMessage, so the URLs in the error
     * text can be tapped.
     */
    private final Runnable showErrorRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setNegativeButton(context.getString(R.string.ok), null);

            TextView tv = new TextView(context);
            // Converts 12 dp to pixels for the current screen density and uses it as padding on
            // all four sides.
            int padding = AppUtils.dpToPx(12, context);
            tv.setPadding(padding, padding, padding, padding);
            SpannableString s = new SpannableString(context.getText(R.string.pass_forget_error));
            // Linkify turns web addresses into URL spans; without the LinkMovementMethod set
            // below, those spans would be drawn but would not react to taps.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tv.setText(s);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            builder.setView(tv);

            errorDialog = builder.create();
            errorDialog.show();
        }
    };

    private final Runnable showSuccessRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(
                    R.string.pass_recovery_ok_message);
            // The success dialog is stored in errorDialog too.
            errorDialog = builder.create();
            errorDialog.show();
        }
    };

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(ForgotPassword.class.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        AppUtils.applyStatusBarColor(this);

        context = this;
        apiClient = SettingsStoreFactory.create(context);
        setContentView(R.layout.forgot_password);

        DeviceAccountStatus dStatus = new DeviceAccountStatus(context);
        DeviceAccountStatus.OwnerInfo myInfo = dStatus.getOwnerInfo2();

        EditText login = (EditText) findViewById(R.id.etLogin);
        if (login != null) {
            // Pre-fills the address from the owner info so the user usually only has to press
            // continue.
            login.setText(myInfo.email);
        }

        Button continueButton = (Button) findViewById(R.id.btnContinue);
        if (continueButton != null) {
            continueButton.setOnClickListener(continueClickListener);
        }

        titleView = (TextView) findViewById(R.id.tvForgotTitle);
        descriptionView = (TextView) findViewById(R.id.tvForgotDesc);

        app = (ZmApplication) getApplication();
    }

    /**
     * {@inheritDoc}.
     * Sets the result tasks.
     * Starts a new analytics session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Makes the result runnables reachable through ZmApplication while this screen is started.
        ZmApplication.setTask55(showErrorRunnable);
        ZmApplication.setTask54(showSuccessRunnable);

        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "forgotPass_actSelf");
    }

    /**
     * {@inheritDoc}.
     *
     * Clears the tasks.
     * Ends the analytics session.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Clearing both tasks in onStop pairs with onStart, so no runnable that refers to this
        // activity stays registered once it is stopped.
        ZmApplication.setTask55(null);
        ZmApplication.setTask54(null);

        AnalyticsTracker.endSession();

    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.onActivityHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first back press and starts tracking it, which lets onKeyUp check
        // isTracking.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Finishes only on the release of a tracked back press that was not cancelled; any other
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
