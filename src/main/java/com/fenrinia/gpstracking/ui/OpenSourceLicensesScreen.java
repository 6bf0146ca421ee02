/*
 * Shows the open source license text as rendered HTML on a titled screen, which the home (up) menu
 * item closes.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

public class OpenSourceLicensesScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.open_source_licenses);

		setTitle(R.string.open_source_licenses);
		
		TextView tvOpenSourceHtml = (TextView)findViewById(R.id.tvOpenSourceHtml);
		String openSourceHtml = getString(R.string.open_source_license_apache_html);
		// Html.fromHtml turns the markup in the string resource into styled text, so the tags are
		// rendered rather than shown.
		tvOpenSourceHtml.setText(Html.fromHtml(openSourceHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity, other items go to the superclass, and a null item is
		// reported as handled without reaching super.
		if (item != null) {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return(true);
			}
			return super.onOptionsItemSelected(item);
		}
		return(true);
	}

}
