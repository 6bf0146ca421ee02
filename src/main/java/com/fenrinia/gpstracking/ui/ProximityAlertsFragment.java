/*
 * Lists proximity alerts from a content provider in a RecyclerView, switching between an
 * empty-state panel and the list depending on the cursor's row count. It also offers a floating
 * button to add an alert and shows a delayed banner ad. onCreateView sets up the views and
 * adapter, shows the empty state by default, then starts the loader. The CursorLoader queries
 * AlertsContract with the clause from buildActiveAlertsSelection, sorted by _alertId descending.
 * onLoadFinished saves the cursor in a field that onResume reads again through updateEmptyState,
 * then passes it to the adapter. As with the notes screen, the host activity is cast to Main.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brarinix.fenrinia.api.data.providers.AlertsContract;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ProximityAlertAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class ProximityAlertsFragment extends ZmFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is the only id that onCreateLoader answers; any other id gets null.
     */
    private static final int ALERTS_LOADER_ID = 1;

    private View rootView;
    private Activity activity;

    Context context;
    AdManager adController;
    LinearLayout adContainer;
    private LinearLayout adHolder;
    boolean adShown = false;

    private ZmApplication app;

    private RelativeLayout emptyStateLayout;
    private RecyclerView alertsRecyclerView;
    private ProximityAlertAdapter adapter;
    private LinearLayout listContainer;

    private DeviceAccountStatus alertHelper;

    /**
     * Stays null until the first load finishes, and updateEmptyState does nothing while it is
     * null.
     */
    private Cursor cursor;

    private Runnable hideAdHolder = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    };

    private Runnable showAdHolder = new Runnable() {
        @Override
        public void run() {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    };
    public View.OnClickListener addAlertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When any alert of a geofence event type exists, the click is first offered to
            // getAdManager().clearAdSession(). If that returns true, the click ends without
            // logging and without opening the add screen.
            if (AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents).size() > 0) {
                if (getAdManager().clearAdSession()) {
                    return;
                }
            }
            AnalyticsTracker.logEvent("clk", "proximityAlert_addDevBtn");
            Intent i = new Intent(context, AddProximityAlert.class);
            // Uses a plain startActivity, so this launch never reaches onActivityResult.
            startActivity(i);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.proximity_alerts_screen, container, false);
        context = getActivity();
        activity = getActivity();
        activity.getWindow();
        app = (ZmApplication) activity.getApplication();

        this.alertHelper = new DeviceAccountStatus(this.context);
        this.alertsRecyclerView = rootView.findViewById(R.id.rvAlertsRecyclerView);
        this.listContainer = rootView.findViewById(R.id.llAlertsListBg);
        this.emptyStateLayout = rootView.findViewById(R.id.llInfoProximityContainer);

        FloatingActionButton addAlertButton = rootView.findViewById(R.id.fabAddAlert);
        addAlertButton.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(context, R.color.secondary_color_notification)));

        addAlertButton.setOnClickListener(addAlertClickListener);

        adContainer = rootView.findViewById(R.id.llAdmob);
        adHolder = rootView.findViewById(R.id.llAdholder);
        this.adapter = new ProximityAlertAdapter(this.context);
        this.alertsRecyclerView.setAdapter(this.adapter);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        this.alertsRecyclerView.setLayoutManager(llm);

        // The empty panel is the default until a load result says there are rows.
        this.emptyStateLayout.setVisibility(View.VISIBLE);
        this.listContainer.setVisibility(View.GONE);

        try {
            // initLoader reuses an existing loader with this id if there is one. If it throws
            // IllegalStateException, the error is logged and the empty state stays on screen.
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(ALERTS_LOADER_ID, null, this);
        } catch (IllegalStateException e) {
            Logger.log(this.getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
        }
        return rootView;
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(ProximityAlertsFragment.class.getName());
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case ALERTS_LOADER_ID:
                AlertsContract contentProvider = new AlertsContract(this.context);
                // There are no selection arguments; all filtering is written into the clause
                // string.
                return new androidx.loader.content.CursorLoader(this.context,
                    contentProvider.getContentUri(),
                    AlertsContract.columns,
                    this.buildActiveAlertsSelection(),
                    null, "_alertId desc ");
            default:
                return null;
        }
    }

    // Selects alerts of the geofence types that are new, active, edited or requested
    private String buildActiveAlertsSelection() {
        // For example, with geofenceEvents {"X","Y"} the counter i reaches the array length only
        // at "Y", so the result is _type IN ('X', 'Y') AND (_status = ...). If the array is null,
        // only the status filter is left.
        StringBuilder clause = new StringBuilder();
        String[] nTypes = ZmConstants.geofenceEvents;
        if (nTypes != null) {
            clause.append("_type IN (");

            int i = 1;
            for (String ev : nTypes) {
                clause.append("'" + ev + "'");

                if (nTypes.length != i) {
                    clause.append(", ");
                }
                i++;
            }

            clause.append(") AND ");
            Logger.log(this.getClass().getName(), "AlertsDAO - getActiveAlertsCursor() - typeClause: " + clause);
        }

        StringBuilder finalClause = new StringBuilder();
        finalClause.append(clause);
        finalClause.append("(_status = 'n' OR _status = 'a' OR _status = 'e' OR _status = 'q' )");

        return finalClause.toString();
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // The cursor is kept so that onResume can re-check the empty state. The panels are updated
        // before the adapter gets the cursor.
        this.cursor = data;
        this.updateEmptyState();
        this.adapter.swapCursor(this.cursor);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is resetting.
        this.adapter.swapCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike the notes screen, the open event is logged here in onStart rather than in
        // onResume.
        AnalyticsTracker.startSession(getActivity());
        AnalyticsTracker.logEvent("open", "proximityAlert_actSelf");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible()) {
            // Set LocationState
            app.setLocationState(13);
            ((Main) activity).getToolbarFactory().getToolbarController().refresh();
            ((Main) activity).updateToolbarTitle();
        }
        // Runs whether or not the fragment is visible, and does nothing until the first load has
        // stored a cursor.
        this.updateEmptyState();

        AppUtils.hideKeyboardForActivity(activity);
        ZmApplication.setHideAdCallback(hideAdHolder);
        ZmApplication.setShowAdCallback(showAdHolder);
        // Load the banner ad once, a little after the screen is shown
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A successful load in one resume stops every later resume from creating
                    // another AdManager.
                    if (adShown) {
                        return;
                    }
                    adController = new AdManager(context, getActivity());
                    adController.showBannerAd(adContainer);
                    adShown = true;
                } catch (NullPointerException e) {
                    // The tag comes from the anonymous Runnable's class, not from this fragment's
                    // class.
                    Logger.log(this.getClass().getName(), "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
                }
            }
        }, 3000);
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);

        // false means the fragment has just been shown again. Nothing is done when it is hidden.
        if (!isVisibleToUser) {
            // Set LocationState
            app.setLocationState(13);
            ((Main) activity).getToolbarFactory().getToolbarController().refresh();
            ((Main) activity).updateToolbarTitle();
        }

    }

    /**
     * The empty panel and the list container are always set to opposite visibilities. A cursor
     * with zero rows shows the panel.
     */
    private void updateEmptyState() {
        if (this.cursor == null) {
            return;
        }
        if (this.cursor.getCount() == 0) {
            this.emptyStateLayout.setVisibility(View.VISIBLE);
            this.listContainer.setVisibility(View.GONE);
        } else {
            this.emptyStateLayout.setVisibility(View.GONE);
            this.listContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before the request code is looked at. Request 199 only
        // refreshes the toolbar, and any exception from that refresh is logged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == 199) {
            try {
                ((Main) activity).getToolbarFactory().getToolbarController().refresh();
            } catch (Exception e) {
                Logger.log(this.getClass().getName(), "onActivityResult - Error Loading panic contacts");
            }
        }
    }
}
