/*
 * Base for preference screens that only logs, on each resume, the name its subclass returns from
 * getPreferenceName.
 */
package com.fenrinia.gpstracking.app;

import android.preference.PreferenceActivity;

import com.brarinix.fenrinia.api.util.Logger;

public abstract class ZmPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("CaseyAppPreferenceActivity", "The preference activity resumed is: " + getPreferenceName());
	}

	public abstract String getPreferenceName();
}
