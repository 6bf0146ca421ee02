/*
 * Gates entry to the main screen behind a password check, with a panic shortcut available on the
 * same screen. onCreate binds the views, applies one loaded typeface to whichever views exist, and
 * wires the two button listeners. The access listener passes the typed text to PasswordValidator
 * and either opens Main and finishes or shows an error dialog. The panic listener opens
 * WidgetDialogPanic on top of this screen. Analytics sessions follow the visible lifecycle,
 * opening in onStart and closing in onStop.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.account.PasswordValidator;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.fonts.FontLoader;
import com.fenrinia.gpstracking.ui.widgets.WidgetDialogPanic;

public class PasswordScreen extends ZmActivity {

    private Context context;
    private EditText passwordField;
    private TextView descriptionText, descriptionText2;
    private Button accessButton, panicButton;
    private TextView copyrightText;

    private Typeface typeface;

    @Override
    public final String getScreenName() {
        // The key is the fully qualified class name, so renaming or moving this class changes the
        // lookup.
        return ScreenNames.screenNames.get(PasswordScreen.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate and setContentView, since window features cannot be
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        AppUtils.applyStatusBarColor(this);

        setContentView(R.layout.password_screen);

        context = this;

        descriptionText = findViewById(R.id.tvDescPassword);
        descriptionText2 = findViewById(R.id.tvDescPassword2);
        passwordField = findViewById(R.id.etPassword);
        accessButton = findViewById(R.id.btnAccessAccount);
        panicButton = findViewById(R.id.btnPanic);
        copyrightText = findViewById(R.id.tvCopyright);

        // Each view gets the same typeface instance, so the text styling stays consistent across
        // the screen.
        typeface = FontLoader.loadTypeface(5, this);

        if (descriptionText != null) {
            descriptionText.setTypeface(typeface);
        }
        if (descriptionText2 != null) {
            descriptionText2.setTypeface(typeface);
        }
        if (passwordField != null) {
            passwordField.setTypeface(typeface);
        }
        if (accessButton != null) {
            accessButton.setTypeface(typeface);
        }
        if (panicButton != null) {
            panicButton.setTypeface(typeface);
        }
        if (copyrightText != null) {
            copyrightText.setTypeface(typeface);
        }


        int hintColor = ContextCompat.getColor(context, R.color.white);
        passwordField.setHintTextColor(hintColor);

        accessButton.setOnClickListener(accessClickListener);
        panicButton.setOnClickListener(panicClickListener);

        // A caller that started this screen for a result receives RESULT_FIRST_USER. Nothing in
        // this class changes it, so it is returned both after a correct password and when the
        // screen is closed in any other way.
        setResult(Activity.RESULT_FIRST_USER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is paired with endSession in onStop, so each visible period is
        // tracked as its own session.
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "password_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    protected View.OnClickListener accessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "password_accessButton");
            // The raw field text is passed without trimming, so leading or trailing spaces count
            // as part of the password.
            if (PasswordValidator.isPasswordValid(passwordField.getText().toString(), context)) {
                Intent intent = new Intent(PasswordScreen.this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Finishing after startActivity removes this screen, so pressing Back from Main
                // does not return to the password prompt.
                finish();
            } else {
                AnalyticsTracker.logEvent("open", "password_wrongPasswordDialog");
                final AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Wrong password");
                alert.setMessage("You've entered the wrong password, try again.");

                alert.setButton(DialogInterface.BUTTON_NEUTRAL,
                        context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancelling only closes the dialog and leaves the typed text in
                                // the field for the user to correct.
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        }
    };

    protected View.OnClickListener panicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "password_panicBtn");
            Intent panicIntent = new Intent(PasswordScreen.this, WidgetDialogPanic.class);
            panicIntent.setFlags(
                    Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP |
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // This screen is not finished, so it stays beneath the panic dialog and is shown again
            // when that dialog closes.
            context.startActivity(panicIntent);
        }
    };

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
