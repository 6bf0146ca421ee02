/*
 * Receives PayPal results: on success it reports the activation for the current activation id to
 * the server on a background thread and then completes the payment in PaymentState, while failure
 * and cancellation both cancel it. The request mirrors the Fortumo one but uses partner and
 * gateway ids of 5, the status "approved", and the PayPal key as order id and purchase token.
 */
package com.fenrinia.gpstracking.ui.payment.gwviews.observers;

import com.android.vending.billing.util.ZmActivationTranslater;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.brarinix.fenrinia.api.agenda.AccountProperties;
import com.brarinix.fenrinia.api.lifecycle.LifecycleHandler;
import com.brarinix.fenrinia.api.lifecycle.LifecycleHandlerFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.ui.payment.PaymentConfig;
import com.fenrinia.gpstracking.ui.payment.gwviews.PaymentState;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class PayPalPayObserver implements PayPalResultDelegate, Serializable {

	private static final long serialVersionUID = 10601L;

	public PayPalPayObserver() {}
    
    private void writeObject(ObjectOutputStream oos) {
    	new StringBuilder("GOT INN!!!!!!!!!!!!!!! WRITE ").append(oos);
    }
    
    private void readObject(ObjectInputStream ois) {
    	new StringBuilder("GOT INN!!!!!!!!!!!!!!! READ ").append(ois);
    }

    @Override
    public final void onPaymentSucceeded(final String rk) {
        // Time is captured on the calling thread when PayPal reports success, so it reflects the
        // callback rather than when the background update runs.
        final long purchaseTime = Calendar.getInstance().getTimeInMillis();
        final String gatewayCode = PaymentConfig.gatewayCode;

        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsStore settingsStore = SettingsStoreFactory.create(PaymentState.context);
                String gateway = gatewayCode;
                AccountProperties activationRequest = new AccountProperties();
                activationRequest.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
                activationRequest.setTimestamp(ApiUtils.millisToSeconds(Long.valueOf(purchaseTime)));
                activationRequest.setAccountTypeId(Integer.parseInt(ZmActivationTranslater.a(gateway)));

                activationRequest.setProperty("partnerCode", "5");
                activationRequest.setProperty("email", settingsStore.getValue("deviceEmail"));
                activationRequest.setProperty("orderStatus", "approved");
                activationRequest.setProperty("orderId", rk);
                // Unlike the Fortumo path, the activation id is read from PaymentState inside the
                // thread, at the moment the update is built, so it must still be set then.
                activationRequest.setProperty("activationId", PaymentState.getActivationId());
                activationRequest.setProperty("purchaseTime", "" + purchaseTime);
                activationRequest.setProperty("gatewayId", "5");
                activationRequest.setProperty("purchaseToken", rk);

                new StringBuilder("ActivationID = ").append(PaymentState.getActivationId());

                LifecycleHandler client = LifecycleHandlerFactory.create(PaymentState.context);
                client.applyUpdate(activationRequest);
                // completePayment runs only after the update has been applied and the client
                // stopped, so PaymentState is marked complete only after the server call returns.
                client.stop();
                PaymentState.completePayment();
            }
        }).start();
    }

    @Override
    public final void onPaymentFailed(String correlationId, String payKey, String errorId, String errorMessage) {
        new StringBuilder("Failure ! Message = ").append(errorMessage)
                .append(" Error ID: ").append(errorId)
                .append("\nCorrelation ID: ").append(correlationId)
                .append("\nPay Key: ").append(payKey);
        // Failure and cancellation lead to the same cancelPayment call, so PaymentState cannot
        // tell them apart.
        PaymentState.cancelPayment();
    }

    @Override
    public final void onPaymentCanceled(String ed) {
    	PaymentState.cancelPayment();
    }
}
