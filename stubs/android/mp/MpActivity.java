// Stand-in for Fortumo's payment screen: no payment can be made here, so it closes as cancelled.
package mp;

import android.app.Activity;
import android.os.Bundle;

public class MpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
