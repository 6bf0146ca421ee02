package com.brarinix.fenrinia.api.http;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the clients that post a form through Volley; the reply text goes to the listener.
 * Like every app request, the form carries the device's token, deviceId and deviceKey and the
 * app's package and version (each when it is known).
 */
public class BaseSyncClient {

    private static RequestQueue queue;

    protected Context context;
    protected SettingsStore settings;

    public BaseSyncClient(Context context) {
        this.context = context;
        this.settings = SettingsStoreFactory.create(context);
    }

    protected void sync(String url, Map<String, String> fields, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        final Map<String, String> params = new HashMap<>(fields);
        put(params, "token", settings.getValue("httpToken"));
        put(params, "deviceId", settings.getValue("deviceId"));
        put(params, "deviceKey", settings.getValue("deviceKey"));
        put(params, "package", context.getPackageName());
        try {
            put(params, "version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // The version is optional.
        }
        synchronized (BaseSyncClient.class) {
            if (queue == null) {
                queue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
        queue.add(new StringRequest(StringRequest.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    /** The reply read as the given type; null, and logged, when it is not that JSON. */
    protected final <T> T parse(Gson gson, String response, Class<T> type, String what) {
        try {
            return gson.fromJson(response, type);
        } catch (JsonParseException e) {
            Logger.error(getClass().getName(), "Error to parse " + what + " response!");
            return null;
        }
    }

    /**
     * Posts the form cmd=POST, data=a JSON object of the given fields (key, value, key, value...)
     * to the URL that the given setting holds. With no URL set, the error listener hears it at once.
     */
    protected final void postData(String urlSetting, Response.Listener<String> listener,
            Response.ErrorListener errorListener, String... fields) {
        String url = settings.getValue(urlSetting);
        if (TextUtils.isEmpty(url)) {
            errorListener.onErrorResponse(new VolleyError("no " + urlSetting));
            return;
        }
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i + 1 < fields.length; i += 2) {
                data.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // put never fails on a string value.
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "POST");
        params.put("data", data.toString());
        sync(url, params, listener, errorListener);
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }
}
