package com.fenrinia.gpstracking.ui.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.analytics.Analytics;
import com.fenrinia.gpstracking.ui.factory.ActionBarFactory;

public class PaymentWebInstructions extends ZmBasePaymentScreen {

	private TextView descriptionView;
	private TextView noteView;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.payment_web_instructions);

		super.onCreate(savedInstanceState);

		new ActionBarFactory(this, context).setTitle(R.string.paypal);

		context = this;
				
		descriptionView = (TextView) findViewById(R.id.tvDesc1);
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
		Analytics.trackScreen(this);
		Analytics.logEvent("open", "afterUpgradeError_actSelf");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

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
