package com.brarinix.fenrinia.api.invite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.fenrinia.gpstracking.general.AppUtils;

/**
 * Checks an invitation (its code and token) with the server by registering this device with the
 * invitation's token: the server knows the token, or refuses it. Then runs the success callback
 * (this device is in the inviting family), the failure callback (refused), or, offline, the
 * error callback.
 */
public final class InviteValidator {

    private final Context context;
    private final Runnable onSuccess, onFailure, onError;

    InviteValidator(Context context, Runnable onSuccess, Runnable onFailure, Runnable onError) {
        this.context = context;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onError = onError;
    }

    public void validate(String code, String token) {
        if (!AppUtils.isOnline(context)) {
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
}
