/*
 * Receives Fortumo billing broadcasts and, for a completed purchase, reports the activation to the
 * server on a background thread before marking the payment done in PaymentState. Any other status,
 * or a product name without an activation id, cancels the payment instead. The request stores the
 * Fortumo payment code as both order id and purchase token, with partner and gateway ids of 7.
 */
package com.fenrinia.gpstracking.ui.payment.gwviews.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.ZmActivationTranslater;
import com.brarinix.fenrinia.api.agenda.AccountProperties;
import com.brarinix.fenrinia.api.lifecycle.LifecycleHandler;
import com.brarinix.fenrinia.api.lifecycle.LifecycleHandlerFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.ui.payment.PaymentConfig;
import com.fenrinia.gpstracking.ui.payment.gwviews.PaymentState;

import java.util.Calendar;

public class FortumoPayObserver extends BroadcastReceiver {

    private Runnable successCallback = null;
    private Runnable failureCallback = null;
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        int status = data.getInt("billing_status");
        // Status 2 is the only value that leads to activation; every other value cancels.
        if (status == 2) {
            // Purchase time is taken when the broadcast arrives, not from the payment data, and is
            // reused below both in seconds as the timestamp and in milliseconds as a property.
            final long purchaseTime = Calendar.getInstance().getTimeInMillis();
            final String gatewayCode = PaymentConfig.gatewayCode;
            final String paymentCode = data.getString("payment_code");
            String productName = data.getString("product_name");

            // the product name carries the activation id after the "-"
            String[] tokens = productName.split("-");
            // Example: "fenrinia_family_safety-A1" splits into two tokens and yields "A1"; a name
            // with no "-" gives one token and cancels.
            if (tokens.length > 1) {
                final String activationId = tokens[1];

                // The server update runs on a new thread so onReceive returns at once;
                // completePayment is called only after applyUpdate and stop finish on that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsStore settingsStore = SettingsStoreFactory.create(PaymentState.context);
                        String gateway = gatewayCode;
                        AccountProperties activationRequest = new AccountProperties();
                        activationRequest.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
                        activationRequest.setTimestamp(ApiUtils.millisToSeconds(Long.valueOf(purchaseTime)));
                        // Integer.parseInt throws NumberFormatException if the translated gateway
                        // code is not a decimal number, which would end this thread before
                        // completePayment.
                        activationRequest.setAccountTypeId(Integer.parseInt(ZmActivationTranslater.a(gateway)));

                        activationRequest.setProperty("partnerCode", "7");
                        activationRequest.setProperty("email", settingsStore.getValue("deviceEmail"));
                        activationRequest.setProperty("orderStatus", "purchased");
                        activationRequest.setProperty("orderId", paymentCode);
                        activationRequest.setProperty("activationId", activationId);
                        activationRequest.setProperty("purchaseTime", "" + purchaseTime);
                        activationRequest.setProperty("gatewayId", "7");
                        activationRequest.setProperty("purchaseToken", paymentCode);

                        LifecycleHandler client = LifecycleHandlerFactory.create(PaymentState.context);
                        client.applyUpdate(activationRequest);
                        client.stop();
                        PaymentState.completePayment();
                    }
                }).start();
            } else {
                PaymentState.cancelPayment();
            }
        } else {
            PaymentState.cancelPayment();
        }
    }

    public final void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    public final void setFailureCallback(Runnable failureCallback) {
        this.failureCallback = failureCallback;
    }

    public final void setContext(Context context) {
        this.context = context;
    }
}
