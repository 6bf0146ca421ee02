package com.fenrinia.gpstracking.ui.payment.gwviews.observers;

import com.android.vending.billing.util.ZmActivationTranslater;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.brarinix.fenrinia.api.b.ApiClient;
import com.brarinix.fenrinia.api.b.ApiClientFactory;
import com.brarinix.fenrinia.api.k.ActivationRequest;
import com.brarinix.fenrinia.api.w.SettingsFactory;
import com.brarinix.fenrinia.api.w.SettingsStore;
import com.brarinix.fenrinia.api.z.TimeUtil;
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
        final long purchaseTime = TimeUtil.toMillis(Calendar.getInstance());
        final String gatewayCode = PaymentConfig.gatewayCode;

        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsStore settingsStore = SettingsFactory.forContext(PaymentState.context);
                String gateway = gatewayCode;
                ActivationRequest activationRequest = new ActivationRequest();
                activationRequest.setTimestamp(TimeUtil.toMillis(Calendar.getInstance()));
                activationRequest.setPurchaseDate(TimeUtil.format(Long.valueOf(purchaseTime)));
                activationRequest.setGateway(Integer.parseInt(ZmActivationTranslater.a(gateway)));

                activationRequest.put("partnerCode", "5");
                activationRequest.put("email", settingsStore.get("deviceEmail"));
                activationRequest.put("orderStatus", "approved");
                activationRequest.put("orderId", rk);
                activationRequest.put("activationId", PaymentState.getActivationId());
                activationRequest.put("purchaseTime", "" + purchaseTime);
                activationRequest.put("gatewayId", "5");
                activationRequest.put("purchaseToken", rk);

                new StringBuilder("ActivationID = ").append(PaymentState.getActivationId());

                ApiClient client = ApiClientFactory.forContext(PaymentState.context);
                client.submit(activationRequest);
                client.send();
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
        PaymentState.cancelPayment();
    }

    @Override
    public final void onPaymentCanceled(String ed) {
    	PaymentState.cancelPayment();
    }
}
