/*
 * Shows the open-source license text, rendered from an HTML string resource, under an action bar
 * whose title is set through ActionBarHelper; the home item closes the screen.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.gpstracking.R;

public class OpenSourceLicensesScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_source_licenses);
		
		ActionBarHelper h = new ActionBarHelper(this, this);
		h.setTitle(R.string.open_source_licenses);
		
		TextView tv = (TextView) findViewById(R.id.tvOpenSourceHtml);
		// Html.fromHtml turns the markup in the string resource into styled text for the TextView.
		tv.setText(Html.fromHtml(getString(R.string.open_source_license_apache_html)));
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
        // Starts as true, so a null item is reported as handled without reaching the superclass.
        boolean result = true;
        
        if(item != null) {
	        switch (item.getItemId()) {
	        case android.R.id.home:
				finish();
				break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	        }
        }
        
        return result;
    }
}
