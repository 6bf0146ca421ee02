/*
 * Base activity whose onPause and onResume report to ZmApplication after the framework calls, so
 * subclasses inherit that bookkeeping.
 */
package com.fenrinia.gpstracking.general;

import android.app.Activity;

public class SmartSherlockActivity extends Activity
{
	@Override
    public void onPause()
    {
    	super.onPause();
    	ZmApplication.activityPaused();
    }
	
    @Override
    public void onResume()
    {
        super.onResume();
        ZmApplication.activityResumed();
    }
}
