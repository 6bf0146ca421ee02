// Stand-in for the old Fortumo SDK's PaymentActivity: no payment can be made here, so a payment ends cancelled.
package com.fortumo.android;

import android.app.Activity;

public class PaymentActivity extends Activity {
    protected void makePayment(PaymentRequest request) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
