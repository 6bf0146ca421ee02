package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;

/** Test side only: the store's answer when the user has paid for one subscription. */
public final class PaidStore {

    private PaidStore() {
    }

    public static void pay(PurchasesUpdatedListener buyer, String sku) throws Exception {
        String purchase = new JSONObject().put("orderId", "GPA.0001").put("productId", sku)
                .put("packageName", "com.fenrinia.gpstracking").put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", "token-1").put("acknowledged", false).put("developerPayload", "{\"t\":1}").toString();
        buyer.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(purchase, "")));
    }
}
