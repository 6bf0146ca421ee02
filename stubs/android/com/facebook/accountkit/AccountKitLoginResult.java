// Stand-in for Facebook Account Kit's AccountKitLoginResult: no login result is ever made here.
package com.facebook.accountkit;

import android.os.Parcelable;

public interface AccountKitLoginResult extends Parcelable {
    AccessToken getAccessToken();

    AccountKitError getError();

    boolean wasCancelled();
}
