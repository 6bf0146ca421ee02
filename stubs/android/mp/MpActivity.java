// Stand-in for Fortumo's payment screen: no payment can be made here, so it closes as cancelled,
// answering with the failed billing status in the result data, as Fortumo's PaymentResponse reads it.
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("billing_status", MpUtils.MESSAGE_STATUS_FAILED));
        finish();
    }
}
