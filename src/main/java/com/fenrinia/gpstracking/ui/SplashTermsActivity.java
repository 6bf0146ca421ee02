/*
 * Shows the terms-acceptance step for a new device. The checkbox controls whether the continue
 * button is enabled. Continue logs an analytics click and opens WelcomeActivity for result with a
 * fade transition. The underlined terms row opens the terms page in a viewer the system chooses.
 * The lifecycle hooks match the splash screen: each resume and pause calls
 * ZmApplication.onActivityHidden, and onStart and onStop open and close the analytics session.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class SplashTermsActivity extends ZmActivity {

    private CheckBox termsCheckBox;
    private Button continueButton;
    private LinearLayout readTermsLayout;
    private TextView readTermsText;
    /**
     * Mirrors the checkbox through termsCheckedListener; it starts true before any change is seen.
     */
    private boolean termsAccepted = true;
    private Context activityContext;

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(SplashTermsActivity.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The no-title feature must be requested before content exists, so it precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
		AppUtils.applyStatusBarColor(this);

        activityContext = this;
        setContentView(R.layout.activity_welcome_child);
        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(continueListener);

        termsCheckBox = (CheckBox) findViewById(R.id.cbReadTerms);
        termsCheckBox.setOnCheckedChangeListener(termsCheckedListener);

        readTermsText = (TextView) findViewById(R.id.tvReadTerms);
        readTermsLayout = (LinearLayout) findViewById(R.id.llReadTerms);

        // OR-ing in the underline flag keeps the text's other paint flags.
        readTermsText.setPaintFlags(readTermsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        readTermsLayout.setOnClickListener(termsLinkListener);
    }

    private View.OnClickListener continueListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The click is logged before navigation, so it is counted even if the next screen
            // fails to start.
            AnalyticsTracker.logEvent("clk", "selectSign_singUpBtn");
            startActivityForResult(new Intent(activityContext, WelcomeActivity.class),
                    100);
            // Called right after starting the activity, so the fade replaces the default animation
            // for that transition.
            SplashTermsActivity.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    };

    private CompoundButton.OnCheckedChangeListener termsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            termsAccepted = isChecked;
            // The button's enabled state follows the checkbox, so continue can be pressed only
            // while it is checked.
            continueButton.setEnabled(isChecked);
        }
    };

    private View.OnClickListener termsLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_VIEW lets the system choose an app for the page; if none can handle it,
            // startActivity throws ActivityNotFoundException.
            Intent promoUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/tos/"));
            startActivity(promoUrlIntent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Both resume and pause report to ZmApplication.onActivityHidden, as the splash screen
        // does.
        ZmApplication.onActivityHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The analytics session covers the span from onStart to onStop, when endSession closes it.
        AnalyticsTracker.startSession(this);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticsTracker.endSession();
    }
}
