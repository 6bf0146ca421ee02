package com.brarinix.fenrinia.api.invites;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarinix.fenrinia.api.http.BaseSyncClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one invitation to the server's invite endpoint (the "phoneInviteURL" setting, as
 * PhoneInviter) and keeps what it answers: the invite's token (validationHash) and the family
 * code. Then runs the success or the failure callback.
 */
public class InviteValidator extends BaseSyncClient {

    private final Runnable onSuccess;
    private final Runnable onFailure;
    private String token;
    private String code;

    InviteValidator(Context context, Runnable onSuccess, Runnable onFailure) {
        super(context);
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    public void sendInvite(String name, String email, String phone, String profile, String channel) {
        String url = settings.getValue("phoneInviteURL");
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject data = new JSONObject().put("act", "add").put("phoneNumber", phone).put("email", email)
                    .put("name", name).put("profile", profile).put("channel", channel);
            params.put("cmd", "POST");
            params.put("data", data.toString());
        } catch (Exception e) {
            url = null;
        }
        if (TextUtils.isEmpty(url)) {
            onFailure.run();
            return;
        }
        sync(url, params, new Response.Listener<String>() {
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
        });
    }

    public String getToken() {
        return token;
    }

    public String getCode() {
        return code;
    }
}
