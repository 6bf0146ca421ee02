package com.brarinix.fenrinia.api.invites;

import android.content.Context;

public final class InviteValidatorFactory {

    private InviteValidatorFactory() {
    }

    public static InviteValidator create(Context context, Runnable onSuccess, Runnable onFailure) {
        return new InviteValidator(context, onSuccess, onFailure);
    }
}
