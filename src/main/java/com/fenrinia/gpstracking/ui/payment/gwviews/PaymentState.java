package com.fenrinia.gpstracking.ui.payment.gwviews;

import android.content.Context;

/**
 * The payment under way: the server's activation id that a gateway's purchase settles, and the
 * context it was started from. PaymentLauncher starts it; a gateway's observer completes or
 * cancels it.
 */
public final class PaymentState {

    public static Context context;
    private static String activationId;

    private PaymentState() {
    }

    public static void start(Context startContext, String startActivationId) {
        context = startContext;
        activationId = startActivationId;
    }

    public static String getActivationId() {
        return activationId;
    }

    /** The activation was posted: the id is spent. */
    public static void completePayment() {
        activationId = null;
    }

    /** The gateway gave up: nothing is left to settle. */
    public static void cancelPayment() {
        activationId = null;
    }
}
