package com.fenrinia.gpstracking.ui.payment.gwviews.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.ZmActivationTranslater;
import com.brarinix.fenrinia.api.b.ApiClient;
import com.brarinix.fenrinia.api.b.ApiClientFactory;
import com.brarinix.fenrinia.api.k.ActivationRequest;
import com.brarinix.fenrinia.api.w.SettingsFactory;
import com.brarinix.fenrinia.api.w.SettingsStore;
import com.brarinix.fenrinia.api.z.TimeUtil;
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
        if (status == 2) {
            final long purchaseTime = TimeUtil.toMillis(Calendar.getInstance());
            final String gatewayCode = PaymentConfig.gatewayCode;
            final String paymentCode = data.getString("payment_code");
            String productName = data.getString("product_name");

            // the product name carries the activation id after the "-"
            String[] tokens = productName.split("-");
            if (tokens.length > 1) {
                final String activationId = tokens[1];

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsStore settingsStore = SettingsFactory.forContext(PaymentState.context);
                        String gateway = gatewayCode;
                        ActivationRequest activationRequest = new ActivationRequest();
                        activationRequest.setTimestamp(TimeUtil.toMillis(Calendar.getInstance()));
                        activationRequest.setPurchaseDate(TimeUtil.format(Long.valueOf(purchaseTime)));
                        activationRequest.setGateway(Integer.parseInt(ZmActivationTranslater.a(gateway)));

                        activationRequest.put("partnerCode", "7");
                        activationRequest.put("email", settingsStore.get("deviceEmail"));
                        activationRequest.put("orderStatus", "purchased");
                        activationRequest.put("orderId", paymentCode);
                        activationRequest.put("activationId", activationId);
                        activationRequest.put("purchaseTime", "" + purchaseTime);
                        activationRequest.put("gatewayId", "7");
                        activationRequest.put("purchaseToken", paymentCode);

                        ApiClient client = ApiClientFactory.forContext(PaymentState.context);
                        client.submit(activationRequest);
                        client.send();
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
