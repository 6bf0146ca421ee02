// Stand-in for Google Sign-In's GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult implements Result {
    static final int SIGN_IN_CANCELLED = 12501;

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        return new Status(account != null ? 0 : SIGN_IN_CANCELLED);
    }
}
