// Stand-in for PayPal MEP's PayPalResultDelegate: nothing here starts a PayPal payment, so it is never called.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
    void onPaymentSucceeded(String payKey);

    void onPaymentFailed(String correlationID, String payKey, String errorID, String errorMessage);

    void onPaymentCanceled(String paymentStatus);
}
