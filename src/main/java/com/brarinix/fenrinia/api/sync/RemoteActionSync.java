package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the server to mail a password reset to the device that has the given e-mail. Message 54
 * tells that it was sent, 55 that it failed (no such e-mail, or no answer).
 */
public final class RemoteActionSync extends SyncTask {

    private String email;

    public RemoteActionSync(Context context) {
        super(context);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void runSync() {
        post("remoteAction", new DataHandler(54, 55) {
            @Override
            void onData(JSONObject data) {
            }
        }, "POST", "act", "recoverPassword", "email", email);
    }
}
