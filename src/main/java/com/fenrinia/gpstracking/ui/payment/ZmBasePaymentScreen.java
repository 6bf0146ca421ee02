/*
 * Shared setup for the payment screens. Each screen sets its layout first and then calls onCreate
 * here, which builds the application and settings references, a Handler and the
 * PaymentOptionsView, reads the optional activationId and paymentGateway extras, passes the
 * gateway to the view and looks up the llPaymentListPlace container. The screens then configure
 * and show the view.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;

public class ZmBasePaymentScreen extends ZmActivity {
	
	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(ZmBasePaymentScreen.class.getName());
	}
	protected ZmApplication app;
	protected LinearLayout container;
	protected DeviceAccountStatus prefs;
	protected String activationId = "";
	protected SettingsStore settings;
    protected Handler handler;
    protected Context context;
    protected PaymentOptionsView paymentView;
    /**
     * Stays -1 when the intent has no paymentGateway extra, which selects the default branch in
     * PaymentOptionsView.
     */
    protected int paymentGateway = -1;
    
	/**
	 * Static, so every class sees the latest value; each onCreate overwrites it with getApiUrl.
	 */
	public static String deviceKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		AppUtils.applyStatusBarColor(this);
		
		context = this;
        app = (ZmApplication) getApplication();
        settings = ZmApplication.getSettings();
        prefs = new DeviceAccountStatus(app);
        deviceKey = DeviceAccountStatus.getApiUrl();
        handler = new Handler();
        paymentView = new PaymentOptionsView (context, this, handler, prefs);
        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("activationId"))
				activationId = bundle.getString("activationId");
			// Logged whenever extras exist, printing the empty default when the activationId key
			// is absent.
			Logger.log (getClass().getName(), "ActivationId found: "+activationId);
			
			if (bundle.containsKey ("paymentGateway")){
				paymentGateway = bundle.getInt("paymentGateway");
			}
			Logger.log (getClass().getName(), "mPaymentGateway found: "+paymentGateway);
		}
		paymentView.setGateway (paymentGateway);
		// Found only if the subclass set its content view before calling super.onCreate; otherwise
		// container is null.
		container = (LinearLayout)findViewById(R.id.llPaymentListPlace);
	}

	
	@Override
	public Dialog onCreateDialog (int id) {
	    AlertDialog.Builder builder;
		// Id 1 shows the billing-not-supported alert directly through the builder; null is
		// returned for every id.
		switch (id) {
	    case 1:
	        builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.billing_not_supported_msg)
	                .setTitle(R.string.billing_not_supported_title)
	               .show();
	        break;
	    }
		return null;
	}
}
