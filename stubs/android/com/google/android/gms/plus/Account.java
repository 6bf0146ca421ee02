// Stand-in for Google+'s Account API.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {
    Account() {
    }

    public String getAccountName(GoogleApiClient client) {
        return GoogleSignInApi.getAccountName();
    }
}
