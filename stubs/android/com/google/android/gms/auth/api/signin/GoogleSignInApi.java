// Stand-in for Google Sign-In's GoogleSignInApi: signs in with an account of the device that the user picks.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public final class GoogleSignInApi {
    private static String accountName;

    public GoogleSignInApi() {
    }

    /** The device's account chooser, for Google accounts. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }

    /** The picked account, or a cancel when none was picked. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return new GoogleSignInResult(null);
        }
        accountName = name;
        return new GoogleSignInResult(new GoogleSignInAccount(name));
    }

    /** The account picked earlier in this run, if any. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(
                new GoogleSignInResult(accountName == null ? null : new GoogleSignInAccount(accountName)));
    }

    /** The account name picked in this run, or null. */
    public static String getAccountName() {
        return accountName;
    }
}
