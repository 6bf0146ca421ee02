// Stand-in for the old Fortumo SDK's Fortumo: no payment broadcast is ever sent here.
package com.fortumo.android;

import android.content.Context;

public final class Fortumo {
    private Fortumo() {
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
    }
}
