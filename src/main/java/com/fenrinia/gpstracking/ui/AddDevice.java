package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.UpgradeLineAdapter;
import com.fenrinia.gpstracking.adapters.items.TitledIcon;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Lists the app features and offers buttons to send an invite by SMS or email. The click handlers
 * shown only log an analytics event.
 */
public class AddDevice extends ZmActivity {

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(AddDevice.class.getName());
    }

    private Context context;
    private Activity activity;
    private Button sendTextButton;
    private Button sendEmailButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before super.onCreate and setContentView. Once content
        // has been added, the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_device);

        context = this;
        activity = this;
        AppUtils.applyStatusBarColor(this);

        // Features are listed in this order, not in numbered order: 6, 4, 5, 2, 3, 7, 1.
        ArrayList<TitledIcon> features = new ArrayList<>();
        features.add(new TitledIcon(context, R.string.app_features_item_title_6, R.string.app_features_item_descr_6, R.drawable.flag_white,
                R.color.white));
        features.add(new TitledIcon(context, R.string.app_features_item_title_4, R.string.app_features_item_descr_4, R.drawable.car_white,
                R.color.white));
        features.add(new TitledIcon(context, R.string.app_features_item_title_5, R.string.app_features_item_descr_5, R.drawable.snake_white,
                R.color.white));
        features.add(new TitledIcon(context, R.string.app_features_item_title_2, R.string.app_features_item_descr_2, R.drawable.bloom_white,
                R.color.white));
        features.add(new TitledIcon(context, R.string.app_features_item_title_3, R.string.app_features_item_descr_3, R.drawable.messenger_white,
                R.color.white));
        features.add(new TitledIcon(context, R.string.app_features_item_title_7, R.string.app_features_item_descr_7, R.drawable.panic_white,
                R.color.white));
        features.add(new TitledIcon(context, R.string.app_features_item_title_1, R.string.app_features_item_descr_1, R.drawable.family_white,
                R.color.white));

        UpgradeLineAdapter adapter = new UpgradeLineAdapter(context, features);

        ListView listView = findViewById(R.id.lvFeaturesItens);
        listView.setAdapter(adapter);

        sendEmailButton = findViewById(R.id.btnSendEmail);
        sendEmailButton.setOnClickListener(emailClickListener);

        sendTextButton = findViewById(R.id.btnSendText);
        // The SMS button is shown and wired only on devices with telephony. On other devices it is
        // GONE and takes no space.
        if (AppUtils.hasTelephonyFeatureSafe(context)) {
            sendTextButton.setVisibility(View.VISIBLE);
            sendTextButton.setOnClickListener(smsClickListener);
        } else
            sendTextButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.onActivityVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(activity);
        AnalyticsTracker.logEvent("open", "addDevice_actSelf");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    private View.OnClickListener smsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AnalyticsTracker.logEvent("clk", "addDevice_sendInviteBySms");
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AnalyticsTracker.logEvent("clk", "addDevice_sendInviteByEmail");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored whatever the request code.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Request 100 closes this screen and hands result code 199 to the caller. Any other
            // request code does nothing.
            case 100:
                try {
                    setResult(199);
                    finish();
                } catch (Exception exc) {
                    Logger.logError(getClass().getName(),
                            "onActivityResult - Error Loading panic contacts");
                }
                break;
        }
    }

}
