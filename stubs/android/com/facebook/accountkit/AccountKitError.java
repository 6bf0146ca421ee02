// Stand-in for Facebook Account Kit's AccountKitError: no login here fails with one.
package com.facebook.accountkit;

public final class AccountKitError {
}
