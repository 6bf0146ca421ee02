package com.brarinix.fenrinia.api.invite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.http.BaseSyncClient;
import org.json.JSONObject;

/**
 * An invitation and the server. validate: checks an invitation (its code and token) by registering
 * this device with the invitation's token: the server knows the token, or refuses it. Then runs the
 * success callback (this device is in the inviting family), the failure callback (refused), or,
 * offline, the error callback. sendInvite: sends one invitation to the server's invite endpoint
 * (the "phoneInviteURL" setting, as PhoneInviter) and keeps what it answers: the invite's token
 * (validationHash) and the family code; then the success or the failure callback.
 */
public final class InviteValidator extends BaseSyncClient {

    private final Runnable onSuccess, onFailure, onError;
    private String token;
    private String code;

    InviteValidator(Context context, Runnable onSuccess, Runnable onFailure, Runnable onError) {
        super(context);
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onError = onError;
    }

    public void validate(String code, String token) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected() || !network.isAvailable()) {
            new Handler(Looper.getMainLooper()).post(onError);
            return;
        }
        PhoneSignIn signIn = new PhoneSignIn(context);
        signIn.setCmd(1);
        signIn.setInviteValidationHash(token);
        signIn.setListener(new PhoneSignIn.Listener() {
            public void onComplete() {
                onSuccess.run();
            }

            public void onError() {
                onFailure.run();
            }
        });
        signIn.signInUp();
    }

    public void sendInvite(String name, String email, String phone, String profile, String channel) {
        postData("phoneInviteURL", new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    JSONObject data = reply.getJSONObject("data");
                    if (reply.getJSONObject("status").getInt("code") == 200 && data.has("validationHash")) {
                        token = data.getString("validationHash");
                        code = data.optString("familyCode");
                        onSuccess.run();
                        return;
                    }
                } catch (Exception e) {
                    // an unreadable reply is a failed invite
                }
                onFailure.run();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onFailure.run();
            }
        }, "act", "add", "phoneNumber", phone, "email", email, "name", name, "profile", profile, "channel", channel);
    }

    public String getToken() {
        return token;
    }

    public String getCode() {
        return code;
    }
}
