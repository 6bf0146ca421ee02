// Stand-in for Fortumo's PaymentResponse: the status and code that a payment screen returned.
package mp;

import android.content.Intent;

public final class PaymentResponse {
    private final int billingStatus;
    private final String paymentCode;

    public PaymentResponse(Intent data) {
        billingStatus = data.getIntExtra("billing_status", MpUtils.MESSAGE_STATUS_FAILED);
        paymentCode = data.getStringExtra("payment_code");
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public String getPaymentCode() {
        return paymentCode;
    }
}
