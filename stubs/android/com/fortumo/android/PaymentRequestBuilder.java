// Stand-in for the old Fortumo SDK's PaymentRequestBuilder.
package com.fortumo.android;

public final class PaymentRequestBuilder {
    private String productName;

    public PaymentRequestBuilder setService(String serviceId, String appSecret) {
        return this;
    }

    public PaymentRequestBuilder setDisplayString(String text) {
        return this;
    }

    public PaymentRequestBuilder setProductName(String name) {
        productName = name;
        return this;
    }

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        return this;
    }

    public PaymentRequestBuilder setIcon(int resourceId) {
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(productName);
    }
}
