// Stand-in for Play Billing's BillingClient: a store that answers unpaid; owns nothing, and every purchase flow ends cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener value) {
            listener = value;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(ok());
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Nothing has been bought here. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), Collections.<Purchase>emptyList());
    }

    /** Each asked product is known, by id and type, with no price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(ok(), details);
            }
        });
    }

    /** The flow starts and ends at once as cancelled by the user: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
            }
        });
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(ok());
            }
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
