/*
 * Full-screen, untitled activity that shows a payment notification and closes itself once that
 * notification calls back. onCreate sets up the window, builds DeviceAccountStatus for the
 * application, selects the notification type and passes finishCallback to
 * PaymentNotification.show. The lifecycle overrides report resume and pause to ZmApplication.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;

public class FortumoNotificationActivity extends Activity {

	private Context			context;
	private Activity		activity;
	private ZmApplication	app;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(this);
        // requestWindowFeature has to run before content is set on the window, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;
        activity = this;
        app = (ZmApplication) getApplication();
        
        // init the app
        new DeviceAccountStatus(app);
        
        PaymentNotification.setType(Integer.valueOf(53));
        PaymentNotification.show(context, activity, finishCallback);
    }
	
	@Override
    protected void onStop()
    {
    	super.onStop();    	
    }
	
	@Override
    public void onResume()
    {
		super.onResume();
        ZmApplication.activityResumed();
    }
	 
    @Override
    public void onPause()
    {
    	super.onPause();
        ZmApplication.activityPaused();
    }
	
	/**
	 * Passed to PaymentNotification.show, which decides when to run it; running it finishes this
	 * activity.
	 */
	private Runnable finishCallback = new Runnable() {
		@Override
		public final void run() {
			finish();
		}
	};
}
