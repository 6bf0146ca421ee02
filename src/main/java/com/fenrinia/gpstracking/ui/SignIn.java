/*
 * Runs the sign-in screen, where the user enters an email and password, checks both fields, and
 * signs in with AccountManager on a background thread. A tap on the sign-in button checks the
 * network, then calls validateInput, then shows a progress dialog and starts the worker thread.
 * The result code comes back through loginHandler into handleLoginResult, which runs one of four
 * Runnables that close the progress dialog and show an alert or open DeviceSetup. The resumed flag
 * and pendingLoginResult make sure a result that arrives while the screen is paused is handled in
 * onResume. A result code of 1 from a started activity finishes this screen.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AccountManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.payment.PaymentLauncher;

public class SignIn extends ZmActivity {

    /**
     * Passed as the request code when DeviceSetup is started. Nothing here assigns it, so it is
     * Java's default of 0 unless set from outside.
     */
    public int requestCode;
    /**
     * Kept per SignIn instance. It is set in onResume and cleared in onPause.
     */
    private boolean resumed = false;
    /**
     * Null means no result is waiting. If several results arrive while paused, only the last is
     * kept.
     */
    private Integer pendingLoginResult = null;
    /**
     * Tracks whether the password is shown as plain text. It starts false to match the masked
     * field and is flipped by togglePasswordListener.
     */
    private boolean passwordVisible = false;
    private Handler handler;

    protected Context context;
    protected Activity activity;
    protected AlertDialog progressDialog;
    protected AlertDialog errorDialog;
    protected AlertDialog noFreeSlotsDialog;
    /**
     * Built on the first offline tap and reused after that, so repeated taps show the same dialog
     * instead of stacking new ones.
     */
    protected AlertDialog noConnectionDialog;
    protected AccountManager loginManager;
    /**
     * Read once in onCreate and used only to pre-fill the email field.
     */
    protected AccountManager.AccountInfo credentials;
    protected SettingsStore settings;
    protected boolean active = false;
    protected EditText loginField;
    protected EditText passwordField;
    protected ImageView seePasswordIcon;
    protected TextView forgotPasswordView;
    protected TextView emailErrorView;
    protected TextView passwordErrorView;
    protected Button signInButton;


    /**
     * A Handler built with no Looper argument binds to the thread that creates it. This field is
     * set up while the activity is constructed on the main thread, so messages from the worker
     * thread arrive here on the UI thread. Message.what is used as the sign-in result code.
     */
    final Handler loginHandler = new Handler() {

        @Override
        public final void handleMessage(final Message msg) {

            handleLoginResult(msg.what);
        }
    };

    protected OnClickListener signInClickListener = new OnClickListener() {

        @Override
        public final void onClick(final View v) {

            // Hides the keyboard before any dialog appears, so it does not cover the dialog.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);

            // A showing progress dialog means a sign-in is already running, so this tap is ignored
            // and no second worker thread is started.
            if (progressDialog == null || !progressDialog.isShowing()) {
                // The offline case is checked before the fields are validated, so the user sees
                // the connection alert even when the fields are also invalid.
                if (!AppUtils.isNetworkAvailable(context)) {
                    if (noConnectionDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.signin_conn_error_title);
                        builder.setMessage(R.string.need_connection_internet);
                        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        noConnectionDialog = builder.create();
                    }
                    if (noConnectionDialog != null && !noConnectionDialog.isShowing())
                        noConnectionDialog.show();
                }
                else if (validateInput()) {

                    View progressView = getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
                    ProgressBar pb = (ProgressBar) progressView.findViewById(R.id.pbDialogProgress);
                    Drawable pbDrawable = pb.getIndeterminateDrawable();
                    // Tints the indeterminate spinner with the app's primary color; SRC_IN keeps
                    // the drawable's shape and replaces its color.
                    pbDrawable.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);

                    TextView tvDialogMessage = (TextView) progressView.findViewById(R.id.tvDialogMessage);
                    tvDialogMessage.setText(getString(R.string.signin_progress_message));
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
                    dlgBuilder.setView(progressView);

                    progressDialog = dlgBuilder.create();
                    // Neither back nor an outside touch can close the dialog while the thread
                    // runs. Only the result Runnables dismiss it.
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    final SignIn activity = SignIn.this;

                    // Runs the sign-in call off the main thread, since it talks to the network.
                    Thread startSignIn = new Thread(new Runnable() {

                        public void run() {

                            // Gives the worker thread a Looper. Android requires one before a
                            // Handler can be created on a thread without passing a Looper.
                            Looper.prepare();
                            // Field text is read here on the worker thread; the outcome comes back
                            // only through loginHandler.
                            loginManager.signIn(loginField.getText().toString(), passwordField.getText().toString(), loginHandler);
                        }
                    });
                    // Names the thread after this class so it can be told apart in thread dumps.
                    startSignIn.setName(activity.getClass().getName() + "-StartSignIn");
                    startSignIn.start();
                }
            }
        }
    };

    /**
     * Redirects user to DeviceSetup page (used as handler for login)
     */
    protected Runnable deviceSetupAction = new Runnable() {

        @Override
        public final void run() {

            // The same dismiss guard appears in all four result actions, because any of them may
            // end the running attempt.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Intent i = new Intent(context, DeviceSetup.class);
            // Tells DeviceSetup to skip alert setup for this entry.
            i.putExtra("setupAlerts", false);
            startActivityForResult(i, requestCode);
            // Sets result 1 for whoever started SignIn. onActivityResult finishes this screen when
            // DeviceSetup also returns 1.
            setResult(1);
        }
    };

    /**
     * Shows authentication error alert (used as handler for login).
     */
    protected Runnable authErrorAction = new Runnable() {

        @Override
        public final void run() {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.signin_auth_error_title);
            builder.setMessage(R.string.signin_auth_error_message);
            // Replaces the previous errorDialog reference each time, so only the latest dialog is
            // held.
            errorDialog = builder.create();
            errorDialog.show();
        }
    };

    /**
     * Shows no free slots alert (used as handler for login).
     */
    protected Runnable noFreeSlotsAction = new Runnable() {

        @Override
        public final void run() {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.no_free_slots_title);
            builder.setMessage(R.string.no_free_slots_msg);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    // Reads the activation id from settings under the key tempServerActivationId
                    // and hands it to PaymentLauncher.
                    String activationId = settings.getValue("tempServerActivationId");
                    PaymentLauncher.launch(context, activity, loginManager, activationId, true);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });

            noFreeSlotsDialog = builder.create();

            noFreeSlotsDialog.show();
        }
    };

    /**
     * Shows connection error alert (used as handler for login)
     */
    protected Runnable connErrorAction = new Runnable() {

        @Override
        public final void run() {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.signin_conn_error_title);
            builder.setMessage(R.string.signin_conn_error_message);
            errorDialog = builder.create();
            errorDialog.show();
        }
    };
    /**
     * Re-checks the password after every edit, so the error line updates as the user types.
     */
    protected TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {

            validatePassword();
        }
    };
    /**
     * Re-checks the email after every edit, which shows or hides emailErrorView.
     */
    protected TextWatcher loginWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {

            validateEmail();
        }
    };

    protected OnClickListener togglePasswordListener = new OnClickListener() {

        public final void onClick(final View v) {

            if (!passwordVisible) {
                // A null transformation shows the password as plain text. The icon switches to the
                // hide variant, so it always shows the next action.
                passwordField.setTransformationMethod(null);
                seePasswordIcon.setImageResource(R.drawable.ic_no_see_password);
            }
            else {
                passwordField.setTransformationMethod(new PasswordTransformationMethod());
                seePasswordIcon.setImageResource(R.drawable.ic_see_password);
            }

            // Flipped after the field is updated, so the next tap takes the other branch.
            passwordVisible = !passwordVisible;
        }
    };

    protected OnClickListener forgotPasswordListener = new OnClickListener() {

        public final void onClick(final View v) {

            Intent i = new Intent(context, ForgotPassword.class);
            // With NO_HISTORY, ForgotPassword is dropped from the back stack once the user leaves
            // it, and back returns here.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
        }
    };

    @Override
    public final String getScreenName() {

        // Looks up the analytics screen name by this class's fully qualified name.
        return ScreenNames.screenNames.get(SignIn.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(this);

        // requestWindowFeature must run before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display on while this screen is visible, so it does not sleep during a sign-in
        // attempt.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        activity = this;
        handler = new Handler();
        settings = SettingsStoreFactory.create(context);
        setContentView(R.layout.signin);

        loginField = (EditText) findViewById(R.id.etLogin);
        passwordField = (EditText) findViewById(R.id.etPassword);
        seePasswordIcon = (ImageView) findViewById(R.id.ivSeePassword);
        forgotPasswordView = (TextView) findViewById(R.id.tvForgotPass);
        emailErrorView = (TextView) findViewById(R.id.tvObsEmail);
        passwordErrorView = (TextView) findViewById(R.id.tvObsPassword);
        signInButton = (Button) findViewById(R.id.btnDoSignIn);

        // Uses the application context so the manager does not hold this activity.
        loginManager = new AccountManager(getApplicationContext());
        credentials = loginManager.getAccountInfo();

        int hintTextColor = ContextCompat.getColor(context, R.color.white_translucent);
        passwordField.setHintTextColor(hintTextColor);
        loginField.setHintTextColor(hintTextColor);
        passwordField.setHintTextColor(hintTextColor);

        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if(passwordField != null){
            passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // The hint is cleared while the field has focus. On leaving it, the hint comes
                    // back only if the field is still empty.
                    if (hasFocus) {
                        passwordField.setHint("");
                    } else if (passwordField.getText().length() <= 0) {
                        passwordField.setHint(getResources().getString(R.string.password));
                    }
                }
            });
        }

        // Pre-fills the saved email and shows its validity at once. The watchers are attached
        // later, so this setText does not trigger validateEmail and the check is repeated here.
        // The message here is invalid_email, while validateEmail uses valid_email.
        if (!TextUtils.isEmpty(credentials.email)) {

            loginField.setText(credentials.email);
            if (ApiUtils.isValidEmail(loginField.getText().toString())) {
                emailErrorView.setVisibility(View.GONE);
                emailErrorView.setText("");
            }
            else {
                emailErrorView.setVisibility(View.VISIBLE);
                emailErrorView.setText(context.getResources().getString(R.string.invalid_email));
            }
        }

        // Listeners are attached only after pre-filling, so setting the saved email does not fire
        // loginWatcher.
        loginField.addTextChangedListener(loginWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
        seePasswordIcon.setOnClickListener(togglePasswordListener);
        forgotPasswordView.setOnClickListener(forgotPasswordListener);
        signInButton.setOnClickListener(signInClickListener);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Analytics sessions follow the start/stop lifecycle: one per visible period.
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "signin_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Starts location acquisition each time the screen resumes.
        new LocationEngine(this, AppUtils.createActivityRecognitionIntent(this)).acquire();
        ZmApplication.onActivityVisible();
        // resumed is set before the pending result is handled, so handleLoginResult dispatches the
        // result instead of storing it again.
        resumed = true;
        if (pendingLoginResult != null) {
            int loginResult = pendingLoginResult;
            // Cleared before handling, so the same result cannot run twice if onResume runs again.
            pendingLoginResult = null;
            handleLoginResult(loginResult);
        }
    }


    @Override
    public void onPause() {

        super.onPause();
        ZmApplication.onActivityHidden();
        // From here until the next onResume, incoming results are stored rather than shown,
        // because dialogs and activity starts are avoided while paused.
        resumed = false;
    }

    /**
     * Validates input and shows errors.
     *
     * @return true if all input is OK
     */
    protected final Boolean validateInput() {

        // Email is checked before password, and only the first failing field gets a dialog. For
        // example, with an empty email and a password of "ab", only the email dialog appears.
        Boolean result = false;

        // One builder serves both branches; the OK button moves focus to the field that failed.
        AlertDialog.Builder error = new AlertDialog.Builder(context);
        error.setCancelable(true);

        if (!validateEmail()) {
            error.setMessage(context.getResources()
                            .getString(R.string.ses_email));
            error.setPositiveButton(
                    context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            loginField.requestFocus();

                        }
                    });
            error.create().show();
            result = false;

        }
        else if (!validatePassword()) {
            error.setMessage(context.getResources().getString(
                    R.string.enter_the_password));
            error.setPositiveButton(
                    context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            passwordField.requestFocus();

                        }
                    });

            error.create().show();
            result = false;

        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Validates {@link #passwordField} and shows error if needed.
     *
     * @return true if password is valid
     */
    protected final Boolean validatePassword() {

        Boolean result = false;

        // Needs at least 3 characters: "ab" fails and "abc" passes. This is a length check only,
        // with no other password rule.
        if (passwordField.getText().length() < 3) {
            passwordErrorView.setText(context.getResources().getString(
                    R.string.enter_the_password));
            passwordErrorView.setText(getString(R.string.enter_the_password));
            result = false;
        }
        else {

            passwordErrorView.setText("");
            result = true;

        }

        return result;
    }

    /**
     * Runs the action matching the sign-in result code while this screen is resumed; otherwise
     * keeps it until onResume.
     *
     * @param loginResult result code of the sign-in attempt
     */
    protected final void handleLoginResult(final int loginResult) {

        // Results that arrive while the screen is paused are kept and handled in onResume.
        if (!resumed) {
            // Stored until onResume. A newer result received while still paused overwrites this
            // one.
            pendingLoginResult = loginResult;
        }
        else {
            // Maps result codes to actions: 1 opens device setup, 3 shows the authentication
            // error, 4 shows the no-free-slots offer. Any other value, such as 0 or 2, falls to
            // the connection error.
            switch (loginResult) {
                case 1:
                    deviceSetupAction.run();
                    break;

                case 3:
                    authErrorAction.run();
                    break;

                case 4: {
                    noFreeSlotsAction.run();
                    break;
                }

                default:
                    connErrorAction.run();
                    break;
            }
        }
    }

    /**
     * Validates {@link #loginField} and shows error if needed.
     *
     * @return true if email is valid
     */
    protected final Boolean validateEmail() {

        Boolean result;

        // ApiUtils.isValidEmail decides validity. On success the error view is hidden as well as
        // cleared, so it takes no layout space.
        if (!ApiUtils.isValidEmail(loginField.getText().toString())) {
            emailErrorView.setVisibility(View.VISIBLE);
            emailErrorView.setText(context.getResources().getString(
                    R.string.valid_email));
            result = false;
        }
        else {
            emailErrorView.setVisibility(View.GONE);
            emailErrorView.setText("");
            result = true;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked and requestCode is ignored. Any started activity
        // returning 1, such as DeviceSetup, closes this screen.
        switch (resultCode) {
            case 1: {
                finish();
                break;
            }

            default:
                break;
        }
    }
}
