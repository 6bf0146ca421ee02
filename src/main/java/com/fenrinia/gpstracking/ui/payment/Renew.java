/*
 * Renewal payment screen: a title-less window with its own layout that shows the payment options
 * with trial and offer disabled, using the base class's gateway and container setup.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.os.Bundle;
import android.view.Window;

import com.fenrinia.gpstracking.R;

public class Renew extends ZmBasePaymentScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_renew);
        super.onCreate(savedInstanceState);
        paymentView.disableTrial();
        paymentView.disableOffer();
        paymentView.showPaymentOptions();

        if (container != null) {
            container.addView(paymentView);
        }
    }
}
