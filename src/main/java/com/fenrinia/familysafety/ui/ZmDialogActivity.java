/*
 * Shows a one-button dialog inside its own activity, reports open and stop to Analytics, and
 * refreshes application state on resume and pause.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.gpstracking.R;

/**
 * Shows a single non-cancelable OK dialog whose title and message come from intent extras. The
 * static fields are the extra keys.
 */
public class ZmDialogActivity extends Activity {

    public static String dialogTitle = "title";
    public static String dialogMessage = "message";
    private Context activityContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.zm_dialog);
        
        // With no extras at all, the key strings themselves are shown; with extras, a missing key
        // gives a null title or message.
        String message = dialogMessage;
        String title = dialogTitle;
        if (getIntent().getExtras() != null){
            message = getIntent().getStringExtra(dialogMessage); 
            title = getIntent().getStringExtra(dialogTitle);
        }
        
        // Any exception while building the dialog is ignored, leaving only the zm_dialog layout on
        // screen.
        try {
            AlertDialog dialog = new AlertDialog.Builder(ZmDialogActivity.this).create();
            dialog.setTitle(title);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            // The OK listener receives both the activity and the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogOkListener(this, dialog));
            dialog.show();
            
          } catch (Exception ex) {
            // error creating dialog
          }
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Analytics.stop in onStop.
        Analytics.start(this);
        Analytics.trackEvent("open","zmDialog_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.refreshState();
    }
    
    public void onPause(){
        super.onPause();
        ZmApplication.refreshState();
    }
}
