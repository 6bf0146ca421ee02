// Stand-in for Facebook Account Kit's AccessToken.
package com.facebook.accountkit;

public interface AccessToken {
    String getToken();
}
