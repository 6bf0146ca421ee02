package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.account.PhoneValidator;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.request.AuthMethod;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The user types the code that the server sent to "phoneNumber" (PhoneInputActivity). A right
 * code gives the phone's validation hash: with an invitation or a device that already has this
 * phone the choice goes to SmsLoginActivity, else the phone is registered and DeviceSetup opens.
 * A wrong code is refused and the field is cleared for another try. Opened with this device's
 * deviceId and deviceKey (the side menu's phone check), a right code only validates the phone.
 */
public class SmsCodeActivity extends ZmActivity {

    Context context;
    private EditText codeEditText;
    private Button validateButton;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_sms_code);

        phoneNumber = getIntent().getStringExtra("phoneNumber");
        codeEditText = (EditText) findViewById(R.id.etSmsCode);
        validateButton = (Button) findViewById(R.id.btnValidateCode);
        validateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String code = codeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(code)) return;
                validateButton.setEnabled(false);
                validateButton.setText(R.string.sms_code_activity_verifying);
                PhoneValidator validator = new PhoneValidator(context);
                validator.setPhoneNumber(phoneNumber);
                validator.setToken(code);
                validator.setDeviceId(getIntent().getStringExtra("deviceId"));
                validator.setDeviceKey(getIntent().getStringExtra("deviceKey"));
                validator.setValidateListener(validateListener);
                validator.validateToken();
            }
        });
    }

    private final PhoneValidator.ValidateTokenListener validateListener = new PhoneValidator.ValidateTokenListener() {
        @Override
        public void onSuccess(String validationHash, String deviceId, String installationKey, List<AuthMethod> newInvites) {
            // "true" (or "false", as PhoneInputActivity resets it) is what DeviceAccountStatus reads.
            SettingsStoreFactory.create(context).setValue("phoneValidated", "true");
            if (!TextUtils.isEmpty(getIntent().getStringExtra("deviceId"))
                    && !TextUtils.isEmpty(getIntent().getStringExtra("deviceKey"))) {
                // This device checked its own phone (side menu): the server gave the phone to it, and it
                // stays the same device in its family.
                setResult(RESULT_OK);
                finish();
                return;
            }
            if ((newInvites != null && !newInvites.isEmpty()) || !TextUtils.isEmpty(deviceId)) {
                Intent intent = new Intent(context, SmsLoginActivity.class);
                intent.putExtra("phoneNumber", phoneNumber);
                intent.putExtra("validationHash", validationHash);
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(installationKey)) {
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("deviceKey", installationKey);
                }
                if (newInvites != null && !newInvites.isEmpty()) {
                    intent.putExtra("smsInvitation", invitationJson(newInvites.get(0)));
                }
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
                return;
            }
            PhoneSignIn phoneSignIn = new PhoneSignIn(context);
            phoneSignIn.setPhoneNumber(phoneNumber);
            phoneSignIn.setValidationHash(validationHash);
            phoneSignIn.setCmd(1);
            phoneSignIn.setListener(registerListener);
            phoneSignIn.signInUp();
        }

        @Override
        public void onError(int errorCode) {
            Logger.log("SmsCodeActivity", "validateToken error: " + errorCode);
            Toast.makeText(context, getString(R.string.sms_code_wrong), Toast.LENGTH_LONG).show();
            codeEditText.setText("");
            resetButton();
        }
    };

    /**
     * The invitation in the form SmsLoginActivity reads: its hash and the inviting device. The
     * validation reply names no account or device UID, so those stay empty.
     */
    static String invitationJson(AuthMethod invite) {
        try {
            return new JSONObject().put("validationHash", invite.getValidationHash()).put("accountId", "")
                    .put("senderDeviceName", invite.getSenderDeviceName()).put("senderDeviceId", invite.getSenderDeviceId())
                    .put("senderDeviceUID", "").toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private final PhoneSignIn.Listener registerListener = new PhoneSignIn.Listener() {
        @Override
        public void onComplete() {
            SettingsStoreFactory.create(context).setValue("signupByInvitation", "no");
            Intent configIntent = new Intent(context, DeviceSetup.class);
            configIntent.putExtra("ignorePermissions", getIntent().getBooleanExtra("ignorePermissions", false));
            configIntent.putExtra("isSignUp", true);
            configIntent.putExtra("bySMSInvitation", false);
            startActivity(configIntent);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError() {
            Toast.makeText(context, getString(R.string.signin_conn_error_message), Toast.LENGTH_LONG).show();
            resetButton();
        }
    };

    private void resetButton() {
        validateButton.setEnabled(true);
        validateButton.setText(R.string.cont);
    }

    @Override
    public String getScreenName() {
        return "SmsCodeActivity";
    }
}
