/*
 * Debug sign-up screen built around a Handler that routes a result code to one of two UI steps. A
 * message whose what equals 1 dismisses any progress dialog and stores signupByInvitation as no.
 * It then opens DeviceSetup for an invitation-style sign-up and sets RESULT_FIRST_USER. Any other
 * value shows a non-cancelable connection-error dialog whose OK button closes the screen. The
 * sign-up button itself only copies the typed phone number into a field.
 */
package com.fenrinia.gpstracking.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.ZmApplication;

public class DebugPhoneSignUp extends ZmActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_phone_signup);
    	
		context = this;
		
		phoneEditText = (EditText) findViewById(R.id.etPhone);
		signUpButton = (Button) findViewById(R.id.btnSignUp);
		signUpButton.setOnClickListener(signUpClickListener);
	}

	private EditText phoneEditText;
	private Button signUpButton;
	private String phone;
	private Context context;
	private ProgressDialog progressDialog;

	@Override
	public void onResume() {
		super.onResume();

		// onResume and onPause both report the activity to the application as hidden.
		ZmApplication.onActivityHidden();
	}

	@Override
	public void onPause() {
		super.onPause();

		ZmApplication.onActivityHidden();
	}

	@Override
	protected void onStart() {
		super.onStart();	
	}
	
	@Override
	protected void onStop() {
        
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 100 closes this screen; the DeviceSetup launch below uses 101, so
		// returning from it leaves this screen open.
		if (requestCode == 100) {
			finish();
		}
	}

	private View.OnClickListener signUpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			phone = phoneEditText.getText().toString();
		}
	};

	/**
	 * Built with the no-argument constructor, so the handler runs on the looper of the thread that
	 * creates the activity, and both runnables touch views there.
	 */
	final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                //Showing error
            	showErrorRunnable.run();
            } else {
				startSignupRunnable.run();    	
            }
        }
    };
	
    protected Runnable startSignupRunnable = new Runnable() {
    	
    	public void run() {
			ProgressDialog progress = progressDialog;
			// A missing or already hidden progress dialog is left alone.
			if (progress!=null && progress.isShowing())
				progressDialog.dismiss();			

			SettingsStoreFactory.create(context).setValue("signupByInvitation", "no");

			Logger.log("JordanStartSignup", "startSignup(3)");
			Intent deviceSetupIntent = new Intent(context, DeviceSetup.class);
			// These extras mark the flow as not a plain sign-up and as one that arrived by
			// invitation.
			deviceSetupIntent.putExtra("isSignUp", false);
			deviceSetupIntent.putExtra("bySMSInvitation", true);
			startActivityForResult(deviceSetupIntent, 101);

			// RESULT_FIRST_USER is what this screen's caller receives once this screen finishes.
			setResult(RESULT_FIRST_USER);
		}
    };
    
	protected AlertDialog dialog;
    
    protected Runnable showErrorRunnable = new Runnable() {
    	
    	public void run() {
    		
    		ProgressDialog progress = progressDialog;
			if (progress!=null && progress.isShowing())
				progressDialog.dismiss();
    		
    		// The dialog is built on the first error and then reused, and the isShowing check
    		// below stops a second show, so repeated errors never stack dialogs.
    		if( dialog == null){
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			builder.setTitle(R.string.signin_conn_error_title);
    			builder.setMessage(R.string.signin_conn_error_message);
    			builder.setCancelable(false);
    			
    			builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();

    					// Because the dialog cannot be cancelled, OK is its only way out, and OK
    					// always ends this screen.
    					finish();
    				}
    			});
    			
    			dialog = builder.create();
    		}
    		
    		if (dialog != null){
    			if( !dialog.isShowing() )
    				dialog.show();
    		}
    	    		
		}
    };

	@Override
	public final String getScreenName() {
		return "DebugPhoneSignup";
	}
}
