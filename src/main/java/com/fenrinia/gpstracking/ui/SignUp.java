/*
 * Runs the account-creation screen, which signs a user up by typed e-mail and password, by
 * Facebook login or by Google sign-in. Each path collects the data it needs, and startSignUp hands
 * it to AccountManager.signUp on a worker thread, along with resultHandler. resultHandler passes
 * the returned code to dispatchResult on the main thread. dispatchResult opens device setup or
 * shows an error dialog, and it holds any code that arrives while the screen is paused until
 * onResume. Google sign-in goes through the permission check, the sign-in intent,
 * handleGoogleSignIn and retryRunnable, and Facebook login goes through the hidden LoginButton and
 * a Graph "me" request.
 */
package com.fenrinia.gpstracking.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AccountManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.payment.PaymentLauncher;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends ZmActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback {

    @Override
    public void onResult(final Result result) {
        // The cast assumes every result delivered here is a people-load result, and any other
        // Result type throws ClassCastException.
        final People.LoadPeopleResult peopleData = (People.LoadPeopleResult) result;
        // A status code of 0 is the Play services success code, so a failed load skips the buffer
        // entirely.
        if (peopleData.getStatus().getStatusCode() == 0) {
            final PersonBuffer personBuffer = peopleData.getPersonBuffer();
            try {
                personBuffer.getCount();
            } finally {
                // Releasing in finally frees the buffer even if getCount throws.
                personBuffer.release();
            }
        }
    }

    @Override
    public final String getScreenName() {
        // The lookup key is the fully qualified class name, not the simple name.
        return ScreenNames.screenNames.get(SignUp.class.getName());
    }

    /**
     * Kept per SignUp instance. It is true only between onResume and onPause, and dispatchResult
     * holds results outside that window until the next onResume.
     */
    private boolean resumed = false;

    protected Activity activity;
    protected Context context;
    protected Handler handler;

    protected AccountManager.AccountInfo currentUser;
    protected AccountManager sessionHelper;
    protected TextView caption;
    protected AlertDialog progressDialog;
    protected AlertDialog authErrorDialog;
    protected AlertDialog internetDialog;
    protected AlertDialog supportDialog;
    protected TextView forgotPasswordLink;
    protected EditText emailField;
    protected EditText passwordField;
    protected ImageView emailIcon;
    protected ImageView passwordIcon;
    protected ImageView seePasswordIcon;
    protected TextView emailError;
    protected TextView passwordError;
    protected Button signUpButton;
    protected AlertDialog connectionErrorDialog;
    protected SettingsStore settings;

    private CallbackManager callbackManager;

    public int requestCode;
    private boolean passwordVisible = false;
    private boolean googleSignInStarted = false;
    /**
     * Holds at most one undelivered result code, so a second code arriving during the same pause
     * replaces the first.
     */
    private Integer pendingResult = null;

    /**
     * A Handler built without a Looper binds to the thread that constructs it, which is the main
     * thread during activity creation, so codes sent from the sign-up worker thread reach
     * dispatchResult where UI work is allowed.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {
            // The message's what field carries the sign-up result code.
            dispatchResult(msg.what);
        }
    };
    private LinearLayout facebookButtonLayout;
    private LoginButton facebookLoginButton;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(SignUp.this);
        activity = this;
        context = this;

        handler = new Handler();
        settings = SettingsStoreFactory.create(context);

        // Runs before setContentView, which inflates the layout's LoginButton.
        FacebookSdk.sdkInitialize(context);
        getIntent().getExtras();

        setContentView(R.layout.signup);
        sessionHelper = new AccountManager(getApplicationContext());
        // The stored account is read here so its e-mail can prefill the form below.
        currentUser = sessionHelper.getAccountInfo();

        final int translucentWhite = ContextCompat.getColor(context, R.color.white_translucent);

        caption = (TextView) findViewById(R.id.tvCaption);
        emailError = (TextView) findViewById(R.id.tvObsEmail);
        passwordError = (TextView) findViewById(R.id.tvObsPassword);
        passwordIcon = (ImageView) findViewById(R.id.ivPasswordIcon);
        emailIcon = (ImageView) findViewById(R.id.ivEmailIcon);
        forgotPasswordLink = (TextView) findViewById(R.id.tvForgotPass);
        emailField = (EditText) findViewById(R.id.etLogin);
        passwordField = (EditText) findViewById(R.id.etPassword);
        signUpButton = (Button) findViewById(R.id.btnSignUp);
        seePasswordIcon = (ImageView) findViewById(R.id.ivSeePassword);
        facebookButtonLayout = (LinearLayout) findViewById(R.id.fbButtonBackground);

        signUpButton.setTransformationMethod(null);
        forgotPasswordLink.setPaintFlags(forgotPasswordLink.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);

        facebookLoginButton = ((LoginButton) findViewById(R.id.login_button));
        // The visible Facebook background forwards taps to the LoginButton, so the styled view
        // acts as the real login button.
        facebookButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                facebookLoginButton.performClick();
            }
        });
        // The birthday permission is requested because the Graph request below asks for the
        // birthday field.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));

        // onActivityResult forwards to this manager, which is how the Facebook login result
        // reaches the callback registered below.
        callbackManager = CallbackManager.Factory.create();

        if (passwordField != null) {
            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    // The hint is cleared while the field has focus and restored on blur only when
                    // nothing was typed, so typed text is never mixed with the hint.
                    if (hasFocus) {
                        passwordField.setHint("");
                    } else {
                        if (passwordField.getText().length() <= 0) {
                            passwordField.setHint(getResources().getString(R.string.password));
                        }
                    }
                }
            });
        }

        // Tinting the three icons with the same grey keeps them consistent, and
        // seePasswordListener reapplies this tint whenever it swaps the eye image.
        passwordIcon.getDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.grey_menu_icon),
                PorterDuff.Mode.SRC_ATOP);

        emailIcon.getDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.grey_menu_icon),
                PorterDuff.Mode.SRC_ATOP);

        seePasswordIcon.getDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.grey_menu_icon),
                PorterDuff.Mode.SRC_ATOP);

        emailField.setHintTextColor(translucentWhite);
        passwordField.setHintTextColor(translucentWhite);
        // The prefilled e-mail is checked here because the text watchers are attached only
        // afterwards, so setText does not trigger emailWatcher. This check uses the invalid_email
        // string, while validateEmail uses valid_email.
        if (!TextUtils.isEmpty(currentUser.email)) {
            emailField.setText(currentUser.email);
            if (ApiUtils.isValidEmail(emailField.getText().toString())) {
                emailError.setVisibility(View.GONE);
                emailError.setText("");
            } else {
                emailError.setVisibility(View.VISIBLE);
                emailError.setText(context.getResources().getString(R.string.invalid_email));
            }
        }
        emailField.addTextChangedListener(emailWatcher);
        passwordField.addTextChangedListener(passwordWatcher);
        signUpButton.setOnClickListener(signUpClickListener);
        seePasswordIcon.setOnClickListener(seePasswordListener);
        forgotPasswordLink.setOnClickListener(forgotPasswordListener);

        // The callback only runs once registered with callbackManager, and the manager only
        // receives results through onActivityResult.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(final FacebookException exception) {
                // Facebook errors are only logged and reported with a dialog, and no sign-up
                // starts on this path.
                Logger.warn("Facebook", exception.getMessage());
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.facebook_login_error));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

            @Override
            public void onSuccess(final Object o) {
                // A successful login is followed by a Graph "me" request with the new token to
                // fetch the profile fields that startSignUp needs.
                GraphRequest request = GraphRequest.newMeRequest(((LoginResult) o).getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject object,
                                    final GraphResponse response) {

                                // With no raw response there is nothing to parse, so the callback
                                // returns without starting sign-up.
                                if (response.getRawResponse() == null) {
                                    return;
                                }
                                try {
                                    // The profile is parsed from the raw response text rather than
                                    // from the object parameter.
                                    JSONObject facebookUser = new JSONObject(response.getRawResponse());
                                    // Each field is assigned only when present, so a key missing
                                    // from this response leaves whatever value an earlier attempt
                                    // in this instance stored.
                                    if (facebookUser.has("id")) {
                                        facebookId = facebookUser.getString("id");
                                    }
                                    if (facebookUser.has("email")) {
                                        facebookEmail = facebookUser.getString("email");
                                    }
                                    if (facebookUser.has("name")) {
                                        facebookName = facebookUser.getString("name");
                                    }
                                    if (facebookUser.has("gender")) {
                                        facebookGender = facebookUser.getString("gender");
                                    }
                                    if (facebookUser.has("birthday")) {
                                        String tempFacebookBirthday = facebookUser.getString("birthday");
                                        // The incoming birthday is converted from month/day/year
                                        // to ISO year-month-day, e.g. "07/04/1990" becomes
                                        // "1990-07-04".
                                        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy");

                                        try {
                                            Date date = srcDf.parse(tempFacebookBirthday);
                                            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
                                            birthday = df2.format(date);
                                        } catch (ParseException e) {
                                            // An unparsable birthday is stored as null rather than
                                            // as the raw text.
                                            birthday = null;
                                            e.printStackTrace();
                                        }
                                    }

                                } catch (JSONException e) {
                                    // A JSON error keeps whatever fields were read before it and
                                    // still falls through to the id check below.
                                    Logger.log("error", e.getMessage());
                                }

                                // The id alone decides whether sign-up starts, and the e-mail may
                                // be absent because startSignUp falls back to the stored one.
                                if (facebookId != null) {
                                    // The worker thread is started before the progress dialog is
                                    // shown, and dispatchResult dismisses that dialog once a
                                    // result code arrives.
                                    startSignUp();
                                    showProgress();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // These fields match the keys read in onCompleted above.
                parameters.putString("fields", "id, name, email, gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

        });

        final View googleButtonLayout = findViewById(R.id.gButtonBackground);
        googleButtonLayout.setOnClickListener(this);

        // Google sign-in options and an API client that also connects to Google+
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestId()
                .build();

        // enableAutoManage ties the client to this activity's lifecycle and routes connection
        // failures to onConnectionFailed. Plus.API is added so retryRunnable can read the person's
        // profile.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();
    }

    /**
     * The Google profile fields are filled by retryRunnable and read by startSignUp.
     */
    private String googleAccountName;
    private String givenName;
    private String familyName;
    /**
     * The Facebook fields are package-private and are written by the Graph callback in onCreate.
     */
    String facebookId;
    String facebookName;
    String facebookEmail;
    String facebookGender;
    String birthday;
    private String googleBirthday;
    private String gender;
    /**
     * A non-null displayName selects the Google branch in startSignUp ahead of the Facebook
     * branch, since only retryRunnable assigns it.
     */
    private String displayName;

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "signup_actSelf");
        // The client is connected before silentSignIn is called on it.
        googleApiClient.connect();

        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // A cached Google sign-in result is available right away
            GoogleSignInResult result = opr.get();
            // handleGoogleSignIn ignores null and unsuccessful results, so a cached failed sign-in
            // has no effect here.
            handleGoogleSignIn(result);
        } else {
            // Wait for the result only once the user started a Google sign-in
            if (googleSignInStarted) {
                ResultCallback<GoogleSignInResult> r = new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(final GoogleSignInResult googleSignInResult) {
                        handleGoogleSignIn(googleSignInResult);
                    }
                };
                opr.setResultCallback(r);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
        // Disconnecting here pairs with the connect call in onStart.
        googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        final LocationEngine da = new LocationEngine(this, AppUtils.createActivityRecognitionIntent(this));
        da.acquire();
        ZmApplication.onActivityVisible();
        // resumed is set before the held result is replayed, so dispatchResult runs it at once
        // instead of storing it again.
        resumed = true;
        if (pendingResult != null) {
            final int result = pendingResult;
            // The held value is cleared before dispatching so it is delivered only once.
            pendingResult = null;
            dispatchResult(result);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag first makes any result that arrives while paused be held in
        // pendingResult.
        resumed = false;
        ZmApplication.onActivityHidden();
    }

    protected Runnable openDeviceSetupRunnable = new Runnable() {
        @Override
        public void run() {
            // The progress dialog from showProgress is closed before the next screen opens.
            dismissProgress();
            final Intent intent = new Intent(context, DeviceSetup.class);
            intent.putExtra("setupAlerts", true);
            intent.putExtra("isSignUp", true);
            // Request code 100 is matched in onActivityResult, where a result code of 1 from
            // DeviceSetup finishes this screen too.
            startActivityForResult(intent, 100);
            // Result code 1 is reported to whatever started SignUp.
            setResult(1);
        }
    };

    protected Runnable authErrorRunnable = new Runnable() {

        @Override
        public void run() {
            dismissProgress();
            // Logging out of Facebook after a failed sign-up makes the next Facebook attempt start
            // a new login.
            if (AccessToken.getCurrentAccessToken() != null) {
                FacebookSdk.sdkInitialize(getApplicationContext());
                LoginManager.getInstance().logOut();
            }
            // The dialog is built once per instance and reused, and isShowing prevents stacking a
            // second copy.
            if (authErrorDialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.signin_auth_error_title);
                builder.setMessage(R.string.signin_auth_error_message);
                authErrorDialog = builder.create();
            }
            if (authErrorDialog != null && !authErrorDialog.isShowing()) {
                authErrorDialog.show();
            }
        }
    };

    protected Runnable supportRunnable = new Runnable() {

        @Override
        public void run() {
            if (AccessToken.getCurrentAccessToken() != null) {
                FacebookSdk.sdkInitialize(getApplicationContext());
                LoginManager.getInstance().logOut();
            }
            dismissProgress();
            // Unlike the other result dialogs, this one is rebuilt on every call.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.support);
            builder.setMessage(R.string.contact_support);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // The activation id is read from settings when the button is pressed, not when
                    // the dialog is built.
                    final String tempServerActivationId = settings
                            .getValue("tempServerActivationId");
                    PaymentLauncher.startPayment(context, activity, sessionHelper,
                            tempServerActivationId, false);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                        final int which) {
                    dialog.cancel();
                }
            });

            supportDialog = builder.create();
            supportDialog.show();
        }
    };

    protected Runnable connectionErrorRunnable = new Runnable() {

        @Override
        public void run() {
            dismissProgress();
            // The Facebook logout sits inside the build branch, so it happens only on the first
            // connection error of this instance, and later errors just reshow the cached dialog.
            if (connectionErrorDialog == null) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    LoginManager.getInstance().logOut();
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.signin_conn_error_title);
                builder.setMessage(R.string.signin_conn_error_message);
                builder.setCancelable(true);
                builder.setNeutralButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                dialog.dismiss();
                            }
                        });
                connectionErrorDialog = builder.create();
            }
            if (connectionErrorDialog != null && !connectionErrorDialog.isShowing()) {
                connectionErrorDialog.show();
            }
        }
    };

    /**
     * Runs on a new thread so AccountManager.signUp stays off the main thread, and its outcome
     * returns through resultHandler.
     */
    protected final void startSignUp() {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                final String tempEmail;
                final String tempPass;
                // Looper.prepare gives this fresh worker thread a Looper, and it can be called
                // only once per thread, which holds because every call creates a new thread.
                Looper.prepare();

                // The branches are checked in a fixed order, Google profile first, then Facebook
                // id, then the typed form.
                if (displayName != null) {
                    sessionHelper.setDisplayName(displayName);
                    sessionHelper.setGender(gender);
                    sessionHelper.setGivenName(givenName);
                    sessionHelper.setBirthday(googleBirthday);
                    sessionHelper.setFamilyName(familyName);
                    // The Google account name is used as the sign-up e-mail.
                    tempEmail = googleAccountName;
                    // A generated password, a full random UUID string. It meets the same
                    // 6-character minimum that validatePassword enforces for typed passwords.
                    tempPass = UUID.randomUUID().toString();

                } else if (facebookId != null) {
                    // Fall back to the stored e-mail when Facebook gave none
                    tempEmail = facebookEmail != null && !facebookEmail.trim().equals("")
                            ? facebookEmail : currentUser.email;
                    // A Facebook sign-up uses a generated password just as the Google branch does.
                    tempPass = UUID.randomUUID().toString();
                    sessionHelper.setGender(facebookGender);
                    // The Facebook full name is stored as the given name, and no family name is
                    // set in this branch.
                    sessionHelper.setGivenName(facebookName);
                    sessionHelper.setBirthday(birthday);
                    sessionHelper.setFacebookId(facebookId);

                } else {
                    // Only this branch uses the typed credentials, which validateForm checked
                    // before the click listener called startSignUp.
                    tempEmail = emailField.getText().toString();
                    tempPass = passwordField.getText().toString();
                }
                sessionHelper.signUp(tempEmail, tempPass, resultHandler);
            }
        };
        final Thread thread =
                new Thread(runnable);
        // The thread name is the class name plus a suffix, e.g.
        // "com.fenrinia.gpstracking.ui.SignUp-StartSignUp".
        thread.setName(getClass().getName() + "-StartSignUp");
        thread.start();
    }

    /**
     * Maps the sign-up result code to a reaction: 1 opens device setup, 3 shows the auth error, 4
     * shows the support dialog, and any other value, including unknown ones, shows the connection
     * error. A result that arrives while this SignUp is not resumed is held and dispatched on its
     * next resume.
     */
    protected final void dispatchResult(final int result) {
        // Callers are resultHandler and onResume, both on the main thread, so the runnables are
        // run directly rather than posted.
        if (resumed) {
            switch (result) {
                case 1:
                    openDeviceSetupRunnable.run();
                    break;
                case 3:
                    authErrorRunnable.run();
                    break;
                case 4:
                    supportRunnable.run();
                    break;
                default:
                    connectionErrorRunnable.run();
                    break;
            }
        } else {
            pendingResult = result;
        }
    }

    protected final void dismissProgress() {
        // It is safe to call before any progress dialog exists, or after one has already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected final void showProgress() {

        // A new dialog is built on every call and replaces the stored reference, and it cannot be
        // cancelled by back or outside taps, so only dismissProgress closes it.
        final View view = getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbDialogProgress);
        // The spinner is tinted with the primary brand color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
        final TextView message = (TextView) view.findViewById(R.id.tvDialogMessage);
        message.setText(getString(R.string.signin_progress_message));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The e-mail is checked before the password, and only the first failure gets a dialog, whose
     * OK button moves focus to the failing field.
     */
    protected final Boolean validateForm() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(true);
        if (!validateEmail()) {
            dialog.setMessage(context.getResources().getString(R.string.ses_email));
            dialog.setPositiveButton(context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            emailField.requestFocus();
                        }
                    }
            );
            dialog.create().show();
            return false;
        }if (!validatePassword()) {
            dialog.setMessage(context.getResources().getString(R.string.ses_password_lenght));
            dialog.setPositiveButton(context.getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            passwordField.requestFocus();
                        }
                    }
            );
            dialog.create().show();
            return false;
        } else {
            return true;
        }
    }

    protected final Boolean validateEmail() {
        // Besides returning the result, the method shows or clears the inline e-mail error label.
        if (ApiUtils.isValidEmail(emailField.getText().toString())) {
            emailError.setVisibility(View.GONE);
            emailError.setText("");
            return true;
        } else {
            emailError.setVisibility(View.VISIBLE);
            emailError.setText(context.getResources().getString(R.string.valid_email));
            return false;
        }
    }

    protected final Boolean validatePassword() {

        // The rule counts characters only, e.g. "abc12" (5) fails and "abc123" (6) passes.
        int passLength = passwordField.getText().length();

        if (passLength < 6) {
            // The error text is set only on failure, and success just hides the label.
            passwordError.setText(context.getResources().getString(R.string.minimum_characters));
            passwordError.setVisibility(View.VISIBLE);
            return false;
        } else {
            passwordError.setVisibility(View.GONE);
            return true;
        }
    }

    protected TextWatcher passwordWatcher = new TextWatcher() {
        public void onTextChanged(final CharSequence s,
                final int start,
                final int before,
                final int count) {
        }

        public void beforeTextChanged(final CharSequence s,
                final int start,
                final int count,
                final int after) {
        }

        // Revalidating after every edit keeps the password error label current while the user
        // types.
        public void afterTextChanged(final Editable s) {
            validatePassword();
        }
    };

    protected TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s,
                final int start,
                final int before,
                final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s,
                final int start,
                final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // The e-mail error label likewise updates on every edit.
            validateEmail();
        }
    };

    protected View.OnClickListener forgotPasswordListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Intent propertiesIntent = new Intent(context, ForgotPassword.class);
            // NO_HISTORY keeps the ForgotPassword screen out of the back stack once the user
            // leaves it.
            propertiesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(propertiesIntent);
        }
    };

    protected View.OnClickListener seePasswordListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // A null transformation shows the text in plain form, and restoring
            // PasswordTransformationMethod masks it again.
            if (!passwordVisible) {
                passwordField.setTransformationMethod(null);
                // The eye image is swapped and tinted again so the new drawable matches the grey
                // used in onCreate.
                seePasswordIcon.setImageResource(R.drawable.ic_no_see_password);
                seePasswordIcon.getDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.grey_menu_icon),
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                passwordField.setTransformationMethod(new PasswordTransformationMethod());
                seePasswordIcon.setImageResource(R.drawable.ic_see_password);
                seePasswordIcon.getDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.grey_menu_icon),
                        PorterDuff.Mode.SRC_ATOP);
            }
            passwordVisible = !passwordVisible;
        }
    };

    protected View.OnClickListener signUpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Taps are ignored while the progress dialog is showing, which blocks a second sign-up
            // from starting while the first runs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                if (!AppUtils.isNetworkAvailable(context)) {
                    // The no-connection dialog is built once and reused, and isShowing stops
                    // duplicates on repeated taps.
                    if (internetDialog == null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.signin_conn_error_title);
                        builder.setMessage(R.string.need_connection_internet);
                        builder.setNeutralButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        dialog.dismiss();
                                    }
                                });
                        internetDialog = builder.create();
                    }
                    if (internetDialog != null && !internetDialog.isShowing()) {
                        internetDialog.show();
                    }
                } else {
                    if (validateForm()) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the modal progress dialog covers the form.
                        imm.hideSoftInputFromWindow(passwordField.getApplicationWindowToken(), 0);
                        showProgress();
                        startSignUp();
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result first goes to Facebook's callback manager, which acts only on
        // results that belong to the Facebook login.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                // DeviceSetup returning 1 closes this screen as well, after
                // openDeviceSetupRunnable already set result 1 for this screen's caller.
                if (resultCode == 1) {
                    finish();
                }
                break;
            case RC_SIGN_IN:
                // The client may still be connected when the sign-in screen returns, so the result
                // is read whenever it carries data.
                if (data != null) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleGoogleSignIn(result);
                } else {
                    switch (resultCode) {
                        // A sign-in return without data but with result code 1 also closes this
                        // screen.
                        case 1:
                            finish();
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private GoogleApiClient googleApiClient;
    /**
     * Request code 0 identifies the Google sign-in intent in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    private boolean pendingSignIn = false;
    private boolean signInRequested = false;

    /**
     * Connection failures of the auto-managed client arrive here and no action is taken, so a
     * missing Plus connection shows up only as retryRunnable running out of attempts.
     */
    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
    }

    /**
     * The handler is non-null while a poll loop is active. handleGoogleSignIn uses it as a guard
     * so that two success results, for example from onStart and onActivityResult, start only one
     * loop.
     */
    private Handler retryHandler = null;
    private int retryCount = 0;

    private void handleGoogleSignIn(GoogleSignInResult result) {
        // Only the first successful result with no loop running shows progress and polls. After a
        // successful read the handler stays set, so later results in this instance start no new
        // loop.
        if (result != null && result.isSuccess()){
            if (retryHandler == null) {
                showProgress();
                retryHandler = new Handler();
                // The first poll runs synchronously, and later polls are posted to retryHandler.
                retryRunnable.run();
            }
        }
    }

    // Waits for the Google+ API to connect, retrying up to 10 times
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 600 ms. The tenth failure stops the loop after 9 delays, about 5.4 s. It
            // then resets the counter and handler so a later sign-in result can start again. The
            // progress dialog is closed in that case.
            if (googleApiClient.hasConnectedApi(Plus.API)) {
                // This local Person shadows the currentUser account field for the rest of this
                // block.
                final Person currentUser = Plus.PeopleApi.getCurrentPerson(googleApiClient);
                googleAccountName = Plus.AccountApi.getAccountName(googleApiClient);
                givenName = currentUser.getName().getGivenName();
                familyName = currentUser.getName().getFamilyName();
                // Gender code 0 maps to "male" and every other value to "female".
                gender = (currentUser.getGender() == 0) ? "male" : "female";
                displayName = currentUser.getDisplayName();
                googleBirthday = currentUser.getBirthday();
                // The progress dialog is already showing from handleGoogleSignIn, so only the
                // worker thread is started here.
                startSignUp();
            } else {
                retryCount++;
                if (retryCount < 10) {
                    // retryCount only rises until the loop ends, e.g. the first failed poll sets
                    // it to 1 and posts the next check 600 ms later.
                    retryHandler.postDelayed(retryRunnable, 600);
                } else {
                    retryCount = 0;
                    retryHandler = null;
                    dismissProgress();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gButtonBackground:
                // GET_ACCOUNTS is checked before launching Google sign-in. When it is missing, the
                // request's answer arrives in onRequestPermissionsResult, which acts only on
                // request code 5001.
                if (PermissionHelper.hasPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
                    startGoogleSignIn();
                }  else {
                    PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS});
                }
                break;
        }
    }

    private void startGoogleSignIn() {
        // Setting googleSignInStarted makes later onStart calls wait for a pending silent sign-in
        // instead of ignoring it.
        googleSignInStarted = true;
        signInRequested = true;
        final Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The sign-in screen's result returns under RC_SIGN_IN to onActivityResult.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty or null arrays, as from an interrupted request, skip both the handling and the
        // call to super.
        if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
            switch (requestCode) {
                case 5001:
                    for (int i = 0, length = permissions.length; i < length; i++) {
                        final String permission = permissions[i];
                        // The match ignores case, and sign-in starts only when GET_ACCOUNTS is
                        // among the permissions granted.
                        if (permission.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                startGoogleSignIn();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
