// Stand-in for Google Sign-In's GoogleSignInAccount: an account of the device.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return email;
    }
}
