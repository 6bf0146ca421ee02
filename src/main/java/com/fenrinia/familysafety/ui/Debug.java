/*
 * Debug screen that shows the configured server URL and API key from the login settings in two
 * editable fields. Its buttons are wired to listener objects that receive this activity and, for
 * the test and clear buttons, both fields. The notify, notify-Barretos and test work is held in
 * three Runnable fields created with the instance, presumably for those listeners to run. A static
 * visible flag is set on resume and pause and cleared on stop.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.fenrinia.familysafety.general.AppSettings;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.gpstracking.R;

public class Debug extends Activity {
	
	private static boolean visible = false;
	AppSettings settings;
	Context appContext;
	private ZmApplication app;
	private LoginPrefs helper;
	
	@Override
	protected void onResume() {
		visible = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		visible = true;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		visible = false;
		super.onStop();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application context and ZmApplication are captured before super.onCreate runs.
		appContext = this.getApplicationContext();
		app =(ZmApplication)this.getApplication();
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.debug);

    	helper = new LoginPrefs(this.getApplicationContext());
        // settings must be loaded before the two fields are filled from it.
        settings = helper.getSettings();
        
    	
    	Button buttonNotify = (Button)findViewById(R.id.buttonNotify);
        buttonNotify.setOnClickListener(new NotifyClickListener(this));
        
    	Button buttonNotifyBarretos = (Button)findViewById(R.id.buttonNotifyBarretos);
        buttonNotifyBarretos.setOnClickListener(new NotifyBarretosClickListener(this));
    	
    	final EditText etServerName = (EditText)this.findViewById(R.id.editText1);
    	final EditText etApiKey = (EditText)this.findViewById(R.id.editText2);
    	
        etServerName.setText(settings.serverUrl);
        etApiKey.setText(settings.apiKey);
        
        Button btTest = (Button)this.findViewById(R.id.button1);
        Button btClear = (Button)this.findViewById(R.id.button2);
        
        btTest.setOnClickListener(new SendTestClickListener(this, etServerName, etApiKey));
        
        btClear.setOnClickListener(new ClearTestClickListener(this, etServerName, etApiKey));
	}
	
	/**
	 * These runnables are built during construction, so each holds this activity before onCreate
	 * has run.
	 */
	Runnable notifyTask = new DebugNotifyTask(this);
	Runnable notifyBarretosTask = new DebugNotifyBarretosTask(this);
	Runnable testTask = new DebugTestTask(this);
    
}
