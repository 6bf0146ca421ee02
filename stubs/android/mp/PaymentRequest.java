// Stand-in for Fortumo's PaymentRequest: what the code asks to pay for; its intent opens the stand-in payment screen.
package mp;

import android.content.Context;
import android.content.Intent;

public final class PaymentRequest {
    final String serviceId;
    final String productName;

    private PaymentRequest(String serviceId, String productName) {
        this.serviceId = serviceId;
        this.productName = productName;
    }

    public Intent toIntent(Context context) {
        return new Intent(context, MpActivity.class)
                .putExtra("service_id", serviceId)
                .putExtra("product_name", productName);
    }

    public static final class PaymentRequestBuilder {
        private String serviceId;
        private String productName;

        public PaymentRequestBuilder setService(String id, String inAppSecret) {
            serviceId = id;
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

        public PaymentRequest build() {
            return new PaymentRequest(serviceId, productName);
        }
    }
}
