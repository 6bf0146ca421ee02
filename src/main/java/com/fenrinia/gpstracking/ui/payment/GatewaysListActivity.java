/*
 * Same payment-screen flow as the other upgrade screens, but it marks a special offer before the
 * options are shown.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.os.Bundle;
import android.view.Window;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.io.Serializable;

public class GatewaysListActivity extends ZmBasePaymentScreen implements Serializable {
	private static final long serialVersionUID = 10001L;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, and the layout set before
		// super.onCreate so the base class can find the container.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView (R.layout.gateways_list_activity);
		super.onCreate(savedInstanceState);
		paymentView.disableTrial();
		paymentView.disableOffer();
		paymentView.markSpecialOffer();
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
