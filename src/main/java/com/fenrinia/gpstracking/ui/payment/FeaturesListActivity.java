/*
 * Upgrade screen that shows the payment options above a fixed list of eight premium feature rows.
 * After the base class builds the shared payment view, onCreate may swap the caption for a
 * warning, inserts the options into the container, and fills the list view with TitledIcon items
 * through UpgradeLineAdapter. Each start and stop opens and closes an analytics session.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.TitledIcon;
import com.fenrinia.gpstracking.adapters.UpgradeLineAdapter;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.ArrayList;

/**
 * Purpose: UI screen used to show the existing features
 */
public class FeaturesListActivity extends ZmBasePaymentScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set; the layout is set
        // before super.onCreate so that the base class finds llPaymentListPlace.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.features_list_activity);
        super.onCreate(savedInstanceState);

        TextView tvCaption = (TextView) findViewById(R.id.tvUpgradeCall);

        // Only the string extra "1" replaces the caption with the premium warning; a missing extra
        // or any other value keeps the layout's own text.
        String warn = getIntent().getStringExtra("warn");
        if (warn != null) {
            if (warn.equalsIgnoreCase("1")) {
                tvCaption.setText(getResources().getString(R.string.premium_warning));
            }
        }

        // Trial and offer flags must be cleared before showPaymentOptions, because each option
        // button receives them when it is built.
        paymentView.disableTrial();
        paymentView.disableOffer();
        paymentView.showPaymentOptions();

        // The container is null when the layout has no payment list view; the options are then
        // built but never shown.
        if (container != null) {
            container.addView(paymentView);
        }

        // First we initialize the feature list
        ArrayList<TitledIcon> icons = new ArrayList<TitledIcon>();

        // Rows appear in the order they are added, not in the numeric order of their resource
        // names; context is the activity stored by the base class onCreate.
        icons.add(new TitledIcon(context, R.string.app_features_item_title_6, R.string.app_features_item_descr_6, R.drawable.flag, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_4, R.string.app_features_item_descr_4, R.drawable.car, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_5, R.string.app_features_item_descr_5, R.drawable.snake, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_2, R.string.app_features_item_descr_2, R.drawable.bloom, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_8, R.string.app_features_item_descr_8, R.drawable.advertisement, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_3, R.string.app_features_item_descr_3, R.drawable.messenger, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_7, R.string.app_features_item_descr_7, R.drawable.panic, R.color.light_grey));
        icons.add(new TitledIcon(context, R.string.app_features_item_title_1, R.string.app_features_item_descr_1, R.drawable.family, R.color.light_grey));

        UpgradeLineAdapter adapter = new UpgradeLineAdapter(context, icons);

        ListView listView = (ListView) findViewById(R.id.lvUpgradeItens);
        listView.setAdapter(adapter);
    }

    // AnalyticsTracker Calls
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "upgrade_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty override: results from activities started by this screen are dropped and the
     * superclass handler is not called.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
    }
}
