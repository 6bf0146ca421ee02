/*
 * Shows a single non-cancelable alert with a title, a message and an OK button, then closes the
 * activity when OK is pressed. Title and message come from intent extras, using the static strings
 * both as extra keys and as default text. onStart and onStop open and close an analytics session.
 * onResume and onPause both report to ZmApplication.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class ZmDialogActivity extends ZmActivity {

    private Context context;

    /**
     * Doubles as the extra key for the title and as the title shown when the intent has no extras.
     */
    public static String titleText = "title";
    public static String messageText = "message";

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(ZmDialogActivity.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(this);

        context = this;
        setContentView(R.layout.zm_dialog);

        // Extras are read only when present; otherwise the title and message fall back to the
        // static values.
        String title = titleText;
        String message = messageText;
        // Once any extras exist, both values are read from them. A key that is missing from those
        // extras gives null rather than the default.
        if (getIntent().getExtras() != null) {
            message = getIntent().getStringExtra(messageText);
            title = getIntent().getStringExtra(titleText);
        }

        try {
            final androidx.appcompat.app.AlertDialog dialog;
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialog = builder.create();
            dialog.setTitle(title);
            // Not cancelable, so back presses and outside taps do nothing. Only the OK button
            // closes the dialog and finishes the activity.
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            dialog.dismiss();
                            ZmDialogActivity.this.finish();
                        }
                    });
            dialog.show();
        } catch (Exception e) {
            // Failures to show the dialog are ignored
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "zmDialog_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.onActivityHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }
}
