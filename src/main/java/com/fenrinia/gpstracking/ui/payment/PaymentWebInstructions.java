/*
 * Screen that shows payment instructions and a note, both rendered from HTML string resources,
 * under a toolbar titled PayPal. Its start and stop bracket an analytics session, logging an open
 * event each time it becomes visible, and the home button closes it.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

public class PaymentWebInstructions extends ZmBasePaymentScreen {

	private TextView descriptionView;
	private TextView noteView;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The content view is set before super.onCreate, so the base screen's onCreate runs with
		// these views already in place.
		setContentView(R.layout.payment_web_instructions);

		super.onCreate(savedInstanceState);

		new ToolbarManager(this, this, 1).setTitle(R.string.paypal);

		context = this;
				
		descriptionView = (TextView) findViewById(R.id.tvDesc1);
		// Html.fromHtml turns the markup inside the string resource into styled text.
		descriptionView.setText(Html.fromHtml(context.getResources().getString(R.string.payment_step_1)));

		noteView = (TextView)findViewById(R.id.tvNote);
		noteView.setText(Html.fromHtml(context.getResources().getString(R.string.payment_note)));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();		
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "afterUpgradeError_actSelf");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// A null item falls through with result true, reporting it as handled.
		if (item != null) {
			switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;

	}
	
}
