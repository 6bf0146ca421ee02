/*
 * Shows the payment options with trial and offer turned off inside the layout's payment container,
 * and brackets each visible period with an analytics session and an open event.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.os.Bundle;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class FailReturnActivity extends ZmBasePaymentScreen {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before super.onCreate, because the base class looks up the
		// container view in it.
		setContentView (com.fenrinia.gpstracking.R.layout.payment_fail_return);

		super.onCreate(savedInstanceState);
		paymentView.disableTrial();
		paymentView.disableOffer();
		paymentView.showPaymentOptions();
		
		if (container != null) {
			container.addView (paymentView);
		}
	}

	@Override
	protected void onStart() {

	    super.onStart();
	    
	    AnalyticsTracker.startSession (this);
	    AnalyticsTracker.logEvent ("open", "upgrade_actSelf");
	}
	
	@Override
    protected void onStop() {
		
		super.onStop();
		
		AnalyticsTracker.endSession();
    }
}
