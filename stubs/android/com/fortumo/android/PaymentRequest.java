// Stand-in for the old Fortumo SDK's PaymentRequest.
package com.fortumo.android;

public final class PaymentRequest {
    private final String productName;

    PaymentRequest(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }
}
