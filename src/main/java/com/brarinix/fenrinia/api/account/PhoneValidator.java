/*
 * Drives phone-number verification against a remote endpoint in two steps. checkPhone, or
 * forceThirdPartyValidation, sends the number and a signature, and the reply becomes a channel
 * number for CheckPhoneListener. validateToken then sends the number, the received token and
 * optional device and session data. Its reply gives ValidateTokenListener a validation hash,
 * device id, installation key and invites. Each request reads the current field values, so callers
 * use the setters before each call. All three requests take the URL from settings, wrap the JSON
 * in a cmd POST parameter map and go through the inherited sync. Listeners get error code 1 or the
 * server's status code.
 */
package com.brarinix.fenrinia.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.fenrinia.api.http.BaseSyncClient;
import com.brarinix.fenrinia.api.response.StatusInfo;
import com.brarinix.fenrinia.api.request.AuthMethod;
import com.brarinix.fenrinia.api.request.DeviceRegistrationRequest;
import com.brarinix.fenrinia.api.request.PhoneVerificationRequest;
import com.brarinix.fenrinia.api.request.PhoneVerificationResponse;
import com.brarinix.fenrinia.api.request.RegistrationData;
import com.brarinix.fenrinia.api.request.RegistrationResponse;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields persist between calls, so one instance can be reused and will resend the same number and
 * message unless they are changed.
 */
public final class PhoneValidator extends BaseSyncClient
{
    //region Variables
    private String phoneNumber;
    private String message;
    private String token;
    private String sessionInfo;
    private String deviceId;
    private String deviceKey;
    /**
     * Both success listeners share this instance to parse replies.
     */
    private Gson gson;

    // listeners
    private CheckPhoneListener checkListener;
    private ValidateTokenListener validateListener;
    //endregion

    //region Constructor
    public PhoneValidator(final Context context)
    {
        super(context);

        gson = new GsonBuilder().create();
    }
    //endregion

    //region Public Methods
    //region Setters
    public final void setCheckListener(CheckPhoneListener listener)
    {
        // Assigns the same field as setPhoneCheckListener, so whichever of the two is called last
        // is used.
        checkListener = listener;
    }

    public final void setValidateListener(ValidateTokenListener listener)
    {
        validateListener = listener;
    }
    //endregion

    //region Checks and Validations
    public final void checkPhone()
    {
        // A missing URL falls back to the built-in endpoint and is stored in settings.
        // validateToken and forceThirdPartyValidation use the same key and the same default.
        String url = settings.getValue("phoneValidatorURL");

        if (TextUtils.isEmpty(url))
        {
            url = "https://apis.service.example/attendants/phoneValidator.php";

            settings.setValue("phoneValidatorURL", "https://apis.service.example/attendants/phoneValidator.php");
        }

        String data;

        try
        {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("phoneNumber", phoneNumber);
            // The signature includes phoneNumber, so setPhoneNumber must be called before this
            // request for the key to match the number sent.
            jsonObject.put("key", buildSignature());
            jsonObject.put("act", "checkPhone");

            if (!TextUtils.isEmpty(message))
            {
                jsonObject.put("message", message);
            }

            data = jsonObject.toString();

        } catch (Exception e)
        {
            Logger.error(getClass().getName(), "Error to load data to checkPhone!");

            data = "";
        }

        // Empty only when building the JSON failed. In that case no request is sent and no
        // listener is called.
        if (TextUtils.isEmpty(data)) return;

        Map<String, String> params = new HashMap<String, String>();

        params.put("cmd", "POST");
        params.put("data", data);

        sync(url, params, checkPhoneSuccessListener, checkPhoneErrorListener);
    }

    /**
     * Shares its field with setCheckListener; see there.
     */
    public final void setPhoneCheckListener(CheckPhoneListener listener)
    {
        checkListener = listener;
    }

    /**
     * Sends the verification token for the current phone number. The reply goes to
     * validateTokenSuccessListener or validateTokenErrorListener, which report to
     * ValidateTokenListener.
     */
    public final void validateToken()
    {
        String url = settings.getValue("phoneValidatorURL");

        if (TextUtils.isEmpty(url))
        {
            url = "https://apis.service.example/attendants/phoneValidator.php";

            settings.setValue("phoneValidatorURL", "https://apis.service.example/attendants/phoneValidator.php");
        }

        String data;

        try
        {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("key", buildSignature());
            // The same token value is sent under both the token and the code keys.
            jsonObject.put("token", token);
            jsonObject.put("code", token);
            jsonObject.put("act", "validateToken");

            // Device id, device key, message and session info are optional; each is left out when
            // empty.
            if (!TextUtils.isEmpty(deviceId))
            {
                jsonObject.put("deviceId", deviceId);
            }

            if (!TextUtils.isEmpty(deviceKey))
            {
                jsonObject.put("deviceKey", deviceKey);
            }

            if (!TextUtils.isEmpty(message))
            {
                jsonObject.put("message", message);
            }

            if (!TextUtils.isEmpty(sessionInfo))
            {
                jsonObject.put("sessionInfo", sessionInfo);
            }

            data = jsonObject.toString();

        } catch (Exception e)
        {
            Logger.error(getClass().getName(), "Error to load data to checkPhone!");

            data = "";
        }

        if (TextUtils.isEmpty(data)) return;

        Map<String, String> params = new HashMap<String, String>();

        params.put("cmd", "POST");
        params.put("data", data);

        sync(url, params, validateTokenSuccessListener, validateTokenErrorListener);
    }

    /**
     * Builds the same request shape as checkPhone with a different act. It reuses the check-phone
     * listeners, so its result reaches CheckPhoneListener.
     */
    public final void forceThirdPartyValidation()
    {
        String url = settings.getValue("phoneValidatorURL");

        if (TextUtils.isEmpty(url))
        {
            url = "https://apis.service.example/attendants/phoneValidator.php";

            settings.setValue("phoneValidatorURL", "https://apis.service.example/attendants/phoneValidator.php");
        }

        String data;

        try
        {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("key", buildSignature());
            // Unlike checkPhone, message is put without an emptiness check. A null message drops
            // the key, since JSONObject.put removes null values, while an empty string is sent as
            // it is.
            jsonObject.put("message", message);
            jsonObject.put("act", "forceThirdPartyValidation");

            data = jsonObject.toString();

        } catch (Exception e)
        {
            Logger.error(getClass().getName(), "Error to load data to checkPhone!");

            data = "";
        }

        if (TextUtils.isEmpty(data)) return;

        Map<String, String> params = new HashMap<String, String>();

        params.put("cmd", "POST");
        params.put("data", data);

        sync(url, params, checkPhoneSuccessListener, checkPhoneErrorListener);
    }
    //endregion

    //region Setters
    public final void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public final void setMessage(String message)
    {
        this.message = message;
    }

    public final void setToken(String token)
    {
        this.token = token;
    }

    public final void setSessionInfo(String sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }

    public final void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public final void setDeviceKey(String deviceKey)
    {
        this.deviceKey = deviceKey;
    }
    //endregion
    //endregion

    //region Listeners
    //region Check Phone
    private Response.Listener<String> checkPhoneSuccessListener = new Response.Listener<String>()
    {
        @Override
        public final void onResponse(String response)
        {
            Logger.error("PhoneInputActivity", "Response(checkPhoneSuccessListener): " + response);

            if (checkListener != null)
            {
                // Without a listener, the reply is only logged and is otherwise ignored.
                if (TextUtils.isEmpty(response))
                {
                    checkListener.onError(1);
                }
                else
                {
                    final PhoneVerificationResponse verificationResponse = parse(gson, response, PhoneVerificationResponse.class, "checkPhone");
                    final StatusInfo status = verificationResponse == null ? null : verificationResponse.getStatus();

                    if (status == null)
                    {
                        checkListener.onError(1);
                        return;
                    }

                    // Non-200 status codes go to onError unchanged. Every local failure (empty
                    // body, unparsable reply, missing data) is reported as 1.
                    if (status.getCode() == 200)
                    {
                        final PhoneVerificationRequest data = verificationResponse.getData();

                        if (data == null)
                        {
                            checkListener.onError(1);
                            return;
                        }
                        // A method of FIREBASE, in any letter case, gives channel 2, and any other
                        // non-empty method gives 1. An empty or missing method gives 0, which
                        // channelName turns into signup.
                        final String method = data.getMethod();

                        if (!TextUtils.isEmpty(method))
                        {
                            int channel = 1;

                            if (method.equalsIgnoreCase("FIREBASE"))
                            {
                                channel = 2;
                            }

                            checkListener.onSuccess(data.getPhoneNumber(), channel);
                        }
                        else
                        {
                            checkListener.onSuccess(data.getPhoneNumber(), 0);
                        }
                    }
                    else
                    {
                        checkListener.onError(status.getCode());
                    }
                }
            }
        }
    };

    private Response.ErrorListener checkPhoneErrorListener = new Response.ErrorListener()
    {
        @Override
        public final void onErrorResponse(final VolleyError error)
        {
            Logger.error("PhoneInputActivity", "Response(checkPhoneErrorListener): " + error.getMessage());

            if (checkListener != null)
            {
                checkListener.onError(1);
            }
        }
    };
    //endregion

    //region Validate Phone
    private Response.Listener<String> validateTokenSuccessListener = new Response.Listener<String>()
    {
        @Override
        public final void onResponse(String response)
        {
            Logger.error("PhoneInputActivity", "Response(validateTokenSuccessListener): " + response);

            if (validateListener != null)
            {
                if (TextUtils.isEmpty(response))
                {
                    validateListener.onError(1);
                }
                else
                {
                    final RegistrationResponse registrationResponse = parse(gson, response, RegistrationResponse.class, "validateToken");
                    final StatusInfo status = registrationResponse == null ? null : registrationResponse.getStatus();

                    if (status == null)
                    {
                        validateListener.onError(1);
                        return;
                    }

                    if (status.getCode() == 200)
                    {
                        final RegistrationData data = registrationResponse.getData();

                        if (data == null)
                        {
                            validateListener.onError(1);
                            return;
                        }

                        String tokenStatus = data.getTokenStatus();
                        String firebaseStatus = data.getFirebaseStatus();

                        // Either status being non-empty is enough to continue, but a validation
                        // hash is still required for success.
                        if (!TextUtils.isEmpty(tokenStatus) || !TextUtils.isEmpty(firebaseStatus))
                        {
                            final String validationHash = data.getPhoneNumberValidationHash();

                            if (!TextUtils.isEmpty(validationHash))
                            {
                                final DeviceRegistrationRequest deviceInfo = data.getDeviceInfo();

                                String deviceId = null;
                                String installationKey = null;

                                // deviceId and installationKey stay null when the reply has no
                                // device info, and the listener receives them as null.
                                if (deviceInfo != null)
                                {
                                    deviceId = deviceInfo.getDeviceId();
                                    installationKey = deviceInfo.getInstallationKey();
                                }

                                // The invite list is passed on exactly as returned, which may be
                                // null.
                                final List<AuthMethod> authMethods = data.getInvites();

                                validateListener.onSuccess(validationHash, deviceId, installationKey, authMethods);
                            }
                            else
                            {
                                validateListener.onError(1);
                            }
                        }
                        else
                        {
                            validateListener.onError(1);
                        }
                    }
                    else
                    {
                        validateListener.onError(status.getCode());
                    }
                }
            }
        }
    };

    private Response.ErrorListener validateTokenErrorListener = new Response.ErrorListener()
    {
        @Override
        public final void onErrorResponse(final VolleyError error)
        {
            Logger.error("PhoneInputActivity", "Response(validateTokenErrorListener): " + error.getMessage());

            // Without a listener, the error is only logged.
            if (validateListener == null) return;

            validateListener.onError(1);
        }
    };
    //endregion
    //endregion

    //region Auxiliary Methods
    private String buildSignature()
    {
        // Builds the request key with ApiUtils.md5 over the package name, app version name and
        // phone number joined with no separator. For package a.b, version 1.0 and number 555, the
        // input is "a.b1.0555". If the package lookup throws, the key is an empty string and the
        // request is still sent.
        String signature;

        try
        {
            final String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            signature = ApiUtils.md5(context.getPackageName() + appVersion + phoneNumber);
        } catch (Exception e)
        {
            Logger.error(getClass().getName(), "Error to generate SMS Code()");

            signature = "";
        }

        return signature;
    }

    /**
     * Maps the channel numbers produced by checkPhoneSuccessListener to names. For example,
     * channel 2 gives firebase, 1 gives sms, and 0 or any other value gives signup.
     */
    public static String channelName(final int channel)
    {
        switch (channel)
        {
            case 2:
                return "firebase";
            case 1:
                return "sms";
            default:
                return "signup";
        }
    }

    //endregion

    //region Callback interfaces
    public interface CheckPhoneListener
    {
        /**
         * Channel is 0, 1 or 2 as chosen in checkPhoneSuccessListener. The phone number is the one
         * returned by the server, not necessarily the one sent.
         */
        public void onSuccess(final String phoneNumber,final int Channel);

        public void onError(final int errorCode);
    }

    /**
     * onSuccess needs a non-empty validation hash; onError gets 1 for local failures or the
     * server's non-200 status code.
     */
    public interface ValidateTokenListener
    {
        /**
         * Only validationHash is guaranteed non-empty; deviceId, installationKey and newInvites
         * may be null.
         */
        public void onSuccess(String validationHash, String deviceId, String installationKey, List<AuthMethod> newInvites);

        public void onError(final int errorCode);
    }
    //endregion
}
