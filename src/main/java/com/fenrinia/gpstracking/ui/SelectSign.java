/*
 * Gives the user a choice between sign-in and sign-up, launching SignIn or SignUp for a result
 * with the shared requestCode field. If either child returns result code 1, this activity
 * finishes. The three buttons share one loaded typeface. onStart and onStop bracket an analytics
 * session, and onResume and onPause report visibility to ZmApplication.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.fonts.FontLoader;

public class SelectSign extends ZmActivity {

    private Button signUpButton;
    private Button signInButton;
    private Button inviteButton;
    /**
     * Public and never assigned here, so both launches use the default 0 unless other code sets
     * it; onActivityResult ignores it.
     */
    public int requestCode;
    private Typeface typeface;
    private Context context;

    private View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AnalyticsTracker.logEvent("clk", "selectSign_signInBtn");

            Intent signIn = new Intent(context, SignIn.class);
            startActivityForResult(signIn, requestCode);
        }
    };

    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AnalyticsTracker.logEvent("clk", "selectSign_singUpBtn");
            Intent signUp = new Intent(context, SignUp.class);
            startActivityForResult(signUp, requestCode);
        }
    };

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(SelectSign.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window feature and flag changes are made before super.onCreate and setContentView,
        // because a window feature has to be requested before content is added.
        requestWindowFeature(1);
        getWindow().addFlags(128);
        super.onCreate(savedInstanceState);

        AppUtils.applyStatusBarColor(this);
        setContentView(R.layout.sign_selector);

        this.context = this;

        signUpButton = (Button) findViewById(R.id.btnDoSignUp);
        inviteButton = (Button) findViewById(R.id.btnDoInvite);
        signInButton = (Button) findViewById(R.id.btnDoSignIn);

        // Typeface index 5 is loaded once and applied to all three buttons.
        typeface = FontLoader.loadTypeface(5, this);
        signUpButton.setTypeface(typeface);
        signInButton.setTypeface(typeface);
        inviteButton.setTypeface(typeface);

        signInButton.setOnClickListener(signInListener);
        signUpButton.setOnClickListener(signUpListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 from either sign screen closes this chooser; every other result leaves it open.
        switch (resultCode) {
        case 1:
            finish();
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "selectSign_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onActivityHidden in onPause, so ZmApplication is told each time this
        // activity enters or leaves the foreground.
        ZmApplication.onActivityVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }
}
