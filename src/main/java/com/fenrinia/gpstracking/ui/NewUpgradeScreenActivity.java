/*
 * Shows a subscription upgrade screen with an HTML disclaimer and a subscribe button. onCreate
 * gets the current device and the BillingManager instance and passes this activity to it with
 * setContext; onDestroy calls clearContext to end that pairing. Tapping subscribe starts a
 * background thread that launches the subscription flow and then sends an analytics event. The
 * event label combines the locale, the device's deviceUserType property and the network type.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.fenrinia.billing.BillingManager;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Locale;

public class NewUpgradeScreenActivity extends ZmActivity {

    private Context context;
    private Device userProfile;

    private BillingManager subscriptionHelper;

    /**
     * Points to this same activity and is used as the Activity argument for billing and event
     * reporting.
     */
    private NewUpgradeScreenActivity selfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_upgrade_screen);

        context = this;
        selfActivity = this;

        TextView tvDisclaimer = (TextView) findViewById(R.id.tvDisclaimer);
        String disclaimer = getString(R.string.nus_disclaimer);
        // On API 24 and above the flag form of Html.fromHtml is used; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tvDisclaimer.setText(Html.fromHtml(disclaimer, Html.FROM_HTML_MODE_LEGACY));
        else
            tvDisclaimer.setText(Html.fromHtml(disclaimer));

        Button btnSubscribe = (Button) findViewById(R.id.btnSubscription);
        btnSubscribe.setOnClickListener(subscribeClickListener);

        userProfile = DeviceManager.getInstance(context).getDevice();
        // The helper comes from BillingManager.getInstance and is given this activity as its
        // context until onDestroy.
        subscriptionHelper = BillingManager.getInstance(selfActivity);
        subscriptionHelper.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with setContext in onCreate; the null check covers the case where onCreate did
        // not get far enough to assign the helper.
        if (subscriptionHelper != null)
            subscriptionHelper.clearContext();

    }

    @Override
    public final String getScreenName() {
        return "NewUpgradeScreenActivity";
    }

    private View.OnClickListener subscribeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Launches the flow first and sends the analytics event afterwards, both on
                    // this worker thread.
                    if (subscriptionHelper != null)
                        subscriptionHelper.launchSubscriptionFlow();

                    if (selfActivity != null) {
                        // Builds a tag such as "en_US" from the default locale's language and
                        // country codes.
                        String cLang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

                        // The label takes the form "handleGoogleSubscribe-" followed by the locale
                        // tag, the deviceUserType property and the network type, each separated by
                        // a dash.
                        EventReporter.sendEvent(selfActivity, "handleGoogleSubscribe-"
                                + cLang + "-" + userProfile.getCfgProperty("deviceUserType")
                                + "-" + AppUtils.getNetworkType(context), "dialogRewardedVideo", "tap", "subscribe");
                    }
                }
            }).start();
        }
    };
}
