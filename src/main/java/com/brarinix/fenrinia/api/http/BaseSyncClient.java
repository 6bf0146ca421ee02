package com.brarinix.fenrinia.api.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import java.util.Map;

/**
 * Base of the clients that post a form through Volley; the reply text goes to the listener.
 */
public class BaseSyncClient {

    private static RequestQueue queue;

    protected Context context;
    protected SettingsStore settings;

    public BaseSyncClient(Context context) {
        this.context = context;
        this.settings = SettingsStoreFactory.create(context);
    }

    protected void sync(String url, final Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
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
}
