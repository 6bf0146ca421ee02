package com.brarinix.fenrinia.api.invite;

import android.content.Context;

public final class InviteValidatorFactory {

    private InviteValidatorFactory() {
    }

    public static InviteValidator create(Context context, Runnable onSuccess, Runnable onFailure, Runnable onError) {
        return new InviteValidator(context, onSuccess, onFailure, onError);
    }

    public static InviteValidator create(Context context, Runnable onSuccess, Runnable onFailure) {
        return new InviteValidator(context, onSuccess, onFailure, onFailure);
    }
}
