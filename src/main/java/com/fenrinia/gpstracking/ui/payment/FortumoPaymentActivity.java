/*
 * Fortumo payment screen that starts a consumable purchase tied to the current activation id, or
 * explains with a dialog that none is set. The purchase path enables payment broadcasts under a
 * permission string, builds a request whose product name is a fixed prefix plus the activation id,
 * and hands it to makePayment.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.payment.gwviews.PaymentState;

public class FortumoPaymentActivity extends PaymentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("Activation: ").append(PaymentState.getActivationId());
        if (PaymentState.getActivationId() != null) {
            Fortumo.enablePaymentBroadcast(FortumoPaymentActivity.this, "com.fenrinia.gpstracking.ui.payment.PAYMENT_BROADCAST_PERMISSION");
            PaymentRequestBuilder builder = new PaymentRequestBuilder();
            builder.setService("YOUR_FORTUMO_SERVICE_ID", "YOUR_FORTUMO_APP_SECRET");
            builder.setDisplayString("Fenrinia");
            // The part after the "-" is the activation id; FortumoPayObserver splits the returned
            // product name on "-" and takes the second token, so the prefix must keep no "-" and
            // an id containing "-" would come back cut short.
            builder.setProductName("fenrinia_family_safety-" + PaymentState.getActivationId());
            builder.setConsumable(true);
            builder.setIcon(R.mipmap.launcher);
            makePayment(builder.build());
        } else {
            // a dialog needs an activity context, the application context has no window token
            AlertDialog.Builder builder = new AlertDialog.Builder(FortumoPaymentActivity.this);
            builder.setTitle(PaymentState.context.getString(R.string.app_name));
            builder.setMessage(R.string.error_fortumo_post);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping OK closes the screen without any payment having started.
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
