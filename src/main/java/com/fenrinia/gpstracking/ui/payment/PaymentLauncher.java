package com.fenrinia.gpstracking.ui.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenrinia.gpstracking.ui.payment.gwviews.PaymentState;

/**
 * Opens the payment gateways for a server activation id (the sign-in screens' "pay to activate").
 * The account helper and the flag that the callers pass are not used by the gateway list.
 */
public final class PaymentLauncher {

    private PaymentLauncher() {
    }

    public static void launch(Context context, Activity activity, Object account, String activationId, boolean fromSignIn) {
        PaymentState.start(context, activationId);
        Intent intent = new Intent(activity, GatewaysListActivity.class);
        intent.putExtra("activationId", activationId);
        activity.startActivity(intent);
    }

    public static void startPayment(Context context, Activity activity, Object account, String activationId, boolean fromSignIn) {
        launch(context, activity, account, activationId, fromSignIn);
    }
}
