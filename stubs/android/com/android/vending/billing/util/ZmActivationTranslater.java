// Stand-in for the billing helper that turns a payment gateway's code into its numeric id: the code is taken as the id.
package com.android.vending.billing.util;

public final class ZmActivationTranslater {
    private ZmActivationTranslater() {
    }

    public static String a(String gatewayCode) {
        return gatewayCode;
    }
}
