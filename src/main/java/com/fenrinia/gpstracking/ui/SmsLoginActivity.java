/*
 * Presents the sign-in choices that follow phone verification. onCreate reads the intent extras
 * (phone number, verification hash, an optional SMS invitation as JSON, and optional stored device
 * id and key) and shows the invitation, existing-device or new-family layout to match. Each click
 * listener calls sendLogin with its own arguments. sendLogin shows a modal progress dialog and
 * starts a PhoneSignIn request. Its callback either shows a connection-error dialog or opens
 * DeviceSetup. The invitation sender's avatar is fetched by a POST on a worker thread and posted
 * back to the UI thread. Fields set in onCreate and by the listeners are read later by sendLogin
 * and the callback.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLoginActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it: each onCreate overwrites it, and sendLogin reads
     * whatever the latest activity stored.
     */
    private static String phoneNumber;
    private String validationHash;
    private String deviceId;
    private String deviceKey;
    private String[] lastValue;
    protected DeviceAccountStatus appState;
    protected AlertDialog progressDialog;
    protected AlertDialog errorDialog;
    private RelativeLayout newFamilyLayout;
    private RelativeLayout oldFamilyLayout;
    private RelativeLayout invitationLayout;
    private TextView foundInvitationText;
    private TextView newFamilyText;
    ImageView profileImage;
    private Button nextButton;
    private JSONObject invitation;
    /**
     * Holds this activity statically; the avatar thread casts it back to Activity to reach
     * runOnUiThread, and the dialogs use it as their context.
     */
    static Context appContext;
    private SettingsStore apiStore;
    private boolean busy = false;
    /**
     * Set by each click listener just before sendLogin and read in onComplete to store
     * signupByInvitation and to pass the bySMSInvitation extra.
     */
    private boolean bySmsInvitation = false;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sms_login);
        // Must be assigned before DeviceAccountStatus and the settings store are created, since
        // both are built from it.
        appContext = this;
        appState = new DeviceAccountStatus(appContext);
        apiStore = SettingsStoreFactory.create(appContext);
        lastValue = new String[]{""};
        newFamilyLayout = (RelativeLayout) findViewById(R.id.rlNewFamily);
        oldFamilyLayout = (RelativeLayout) findViewById(R.id.rlOldFamily);
        invitationLayout = (RelativeLayout) findViewById(R.id.rlInvitation);
        foundInvitationText = (TextView) findViewById(R.id.tvFoundInvitation);
        profileImage = (ImageView) findViewById(R.id.imgProfilePhoto);
        nextButton = (Button) findViewById(R.id.btnNext);
        newFamilyText = (TextView) findViewById(R.id.tvNewFamily);

        oldFamilyLayout.setOnClickListener(oldFamilyListener);
        newFamilyLayout.setOnClickListener(newFamilyListener);
        // The text link shares the new-family listener, so tapping either the layout or the text
        // starts a new-family sign-in.
        newFamilyText.setOnClickListener(newFamilyListener);

        Intent intent = getIntent();
        // catch the extras
        if (intent != null) {
            if(intent.hasExtra("phoneNumber")) {
                phoneNumber = intent.getStringExtra("phoneNumber");
            } else {
                // Clearing to null keeps a number left in the static field by an earlier instance
                // from being sent.
                phoneNumber = null;
            }

            if (intent.hasExtra("smsInvitation")) {
                String invitationData = intent.getStringExtra("smsInvitation");

                try {
                    // If the extra is not valid JSON, the outer catch logs it: invitation stays
                    // null, the invitation layout keeps its default visibility and the next button
                    // gets no listener.
                    invitation = new JSONObject(invitationData);

                    try {
                        // A missing senderDeviceName, senderDeviceId or senderDeviceUID throws
                        // before the listener and layout are set, so the invitation stays hidden.
                        String message = appContext.getString(R.string.sms_login_invitation_found);
                        // Masking with 0xFFFFFF drops the alpha byte, so a color of 0xFF2196F3
                        // becomes "#2196F3" for the font tag.
                        message = message.replace("|deviceName|",
                                "<font color='" + String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(appContext, R.color.base_color_primary))) + "'>" + invitation.getString("senderDeviceName") + "</font>");
                        foundInvitationText.setText(Html.fromHtml(message));

                        final String senderDeviceId = invitation.getString("senderDeviceId");
                        final String senderDeviceUid = invitation.getString("senderDeviceUID");
                        // Load the sender's avatar off the UI thread
                        new Thread(new Runnable() {
                            public void run () {
                                // Gives this worker thread a Looper; loop() is never called, so
                                // the thread ends after one download.
                                Looper.prepare();

                                final Bitmap bitmap = downloadAvatar(senderDeviceId, senderDeviceUid);
                                if (bitmap != null) {
                                    // Views may only be changed on the UI thread, so the rounded
                                    // bitmap is handed over with runOnUiThread; a null download
                                    // leaves the image untouched.
                                    final Bitmap roundedBitmap = ApiUtils.roundCorners(bitmap, 100);
                                    ((Activity)appContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            profileImage.setImageBitmap(roundedBitmap);
                                        }
                                    });
                                }
                            }
                        }).start();

                        // accept invitation button listener
                        nextButton.setOnClickListener(acceptInvitationListener);

                        // show layout
                        invitationLayout.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    Logger.log(SmsLoginActivity.class.getName(), e.getMessage());
                }
            }

            if(intent.hasExtra("validationHash")) {
                // Hash from phone verification; sendLogin sends it with every sign-in, while the
                // invitation supplies its own separate hash.
                validationHash = intent.getStringExtra("validationHash");
            }

            // Both extras are needed to offer the existing-device option; with only one, just the
            // new-family option is shown and the credentials stay null.
            if (intent.hasExtra("deviceId") && intent.hasExtra("deviceKey")) {

                deviceId = intent.getStringExtra("deviceId");
                deviceKey = intent.getStringExtra("deviceKey");

                newFamilyLayout.setVisibility(View.GONE);
                oldFamilyLayout.setVisibility(View.VISIBLE);
                newFamilyText.setVisibility(View.VISIBLE);

            } else {
                newFamilyLayout.setVisibility(View.VISIBLE);
                oldFamilyLayout.setVisibility(View.GONE);
                newFamilyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only attached once the invitation and its sender fields have parsed; it sends the
     * invitation's hash and account id with no device credentials, so sendLogin uses cmd 1.
     */
    View.OnClickListener acceptInvitationListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                bySmsInvitation = true;
                // This local shadows the field: the invitation's hash goes to
                // setInviteValidationHash, while the field's verification hash still goes to
                // setValidationHash.
                String validationHash = invitation.getString("validationHash");
                String accountId = invitation.getString("accountId");
                sendLogin(validationHash, accountId, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    protected View.OnClickListener newFamilyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bySmsInvitation = false;
            sendLogin(null, null, null, null);
        }
    };

    /**
     * Passes the device id and key read from the intent, so sendLogin sets the flag to true and
     * uses cmd 0.
     */
    protected View.OnClickListener oldFamilyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bySmsInvitation = false;
            sendLogin(null, null, deviceId, deviceKey);
        }
    };

    /**
     * Builds the dialog and request on the calling thread and returns at once; the outcome arrives
     * through registrationCallback, which is the only place the progress dialog is dismissed.
     */
    protected final void sendLogin(String inviteValidationHash, String inviteAccountId, String deviceId, String deviceKey) {
        String errorText = getString(R.string.sms_login_progress_message);

        //progressDialog
        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.progress_dialog_with_text, null);
        ProgressBar pbTemp = (ProgressBar) view.findViewById(R.id.pbDialogProgress);
        pbTemp.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(appContext, R.color.base_color_primary), android.graphics.PorterDuff.Mode.SRC_IN);
        TextView tvTemp = (TextView) view.findViewById(R.id.tvDialogMessage);
        tvTemp.setText(errorText);
        AlertDialog.Builder temp = new AlertDialog.Builder(appContext);
        temp.setView(view);
        progressDialog = temp.create();
        // With both cancel paths off, the user cannot close the dialog; it stays until a callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Reset to "false" first so that a "true" stored by an earlier sign-in with credentials
        // does not carry over.
        apiStore.setValue("updtCurrReadDay", "false");

        // 1 without stored device credentials, 0 with them
        int cmd = 1;

        // Both must be non-empty for cmd 0. For example, id "a" with key "" gives cmd 1 and
        // "false", though the id is still sent below.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceKey)) {
            apiStore.setValue("updtCurrReadDay", "true");
            cmd = 0;
        }

        PhoneSignIn ps = new PhoneSignIn(appContext);
        ps.setPhoneNumber(phoneNumber);
        ps.setCmd(cmd);
        ps.setValidationHash(validationHash);
        ps.setInviteValidationHash(inviteValidationHash);
        ps.setInviteAccountId(inviteAccountId);

        // Each credential is set on its own, so one can be sent without the other.
        if (!TextUtils.isEmpty(deviceId)) {
            ps.setDeviceId(deviceId);
        }
        if (!TextUtils.isEmpty(deviceKey)) {
            ps.setDeviceKey(deviceKey);
        }
        ps.setListener(registrationCallback);
        ps.signInUp();
    }

    protected final void dismissProgress() {
        // Does nothing when no dialog has been built yet or it is already hidden, so both
        // callbacks can call it.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private PhoneSignIn.Listener registrationCallback = new PhoneSignIn.Listener() {

        @Override
        public void onError() {
            dismissProgress();
            // Built once and reused; the isShowing check keeps repeated errors from stacking
            // dialogs.
            if (errorDialog == null) {
                AlertDialog.Builder temp = new AlertDialog.Builder(appContext);
                temp.setTitle(R.string.signin_conn_error_title);
                temp.setMessage(R.string.signin_conn_error_message);
                temp.setCancelable(false);
                temp.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                errorDialog = temp.create();
            }
            if(errorDialog != null) {
                if(!errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        }

        @Override
        public void onComplete() {
            dismissProgress();
            Logger.log("PhoneInputActivity", "startSignUp() - register success");
            // This local store shadows the field but is created from the same context.
            SettingsStore apiStore = SettingsStoreFactory.create(appContext);
            apiStore.setValue("signupByInvitation", bySmsInvitation ? "yes" : "no");
            Intent intent = new Intent(appContext, DeviceSetup.class);
            intent.putExtra("isSignUp", false);
            intent.putExtra("bySMSInvitation", bySmsInvitation);
            // Request code 101 starts DeviceSetup; setResult(1) only records the code the caller
            // receives when this activity later finishes.
            startActivityForResult(intent, 101);
            setResult(1);
        }
    };

    // --- ACCOUNT INVITATIONS ---

    final Bitmap downloadAvatar(String deviceId, String deviceUID) {
        // Both ids must be present; a null id returns before any network work.
        if (deviceUID == null) {
            Logger.log(getClass().getName(), "downloadAvatarImage(" + deviceUID + ") deviceUID == null: " + appContext.getClass().getName());
            return null;
        }
        if (deviceId == null) {
            Logger.log(getClass().getName(), "downloadAvatarImage(" + deviceId + ") deviceId == null: " + appContext.getClass().getName());
            return null;
        }

        Bitmap bitmap = null;
        String urlApi = SettingsStoreFactory.create(appContext)
                .getValue("imagesURL");

        // With no imagesURL stored there is nothing to contact, so no avatar is returned.
        if (urlApi == null) return null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlApi);
            conn = (HttpURLConnection) url.openConnection();
            // Sends the ids as a form-encoded POST body; a UID "a b" with id "7" becomes
            // "u=a%20b&d=7".
            conn.setRequestMethod("POST");

            // Encode the parameters for the POST body
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("u", deviceUID)
                    .appendQueryParameter("d", deviceId);
            String query = builder.build().getEncodedQuery();
            // Open connection for sending data
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            InputStream is = new BufferedInputStream(conn.getInputStream());
            Bitmap b = BitmapFactory.decodeStream(is);

            // An image one pixel high or less counts as no avatar; for example, a 1×1 reply yields
            // null.
            bitmap = (b.getHeight() > 1) ? b : null;
        } catch (Exception e) {
            Logger.log(getClass().getName(), "downloadAvatarImage: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the connection is released either way.
            if (conn != null) conn.disconnect();
        }
        return bitmap;
    }
}
