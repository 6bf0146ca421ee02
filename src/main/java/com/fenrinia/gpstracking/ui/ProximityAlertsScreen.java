/*
 * Loads alerts through a CursorLoader and shows them in a RecyclerView, toggling between an
 * information panel and the list. onCreateView builds the views, starts with the information panel
 * visible, and calls initLoader, which leads to onCreateLoader and buildAlertFilter. Each
 * delivered cursor is kept in a field, drives updateEmptyState and is then handed to the adapter;
 * a reset hands the adapter null. On resume or when unhidden, the screen registers itself as
 * screen 13 and refreshes the hosting Main's drawer and title. The add button may show a
 * fullscreen ad instead of opening the add screen.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.data.providers.AlertsContract;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ProximityAlertAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AccountManager;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.List;

/**
 * Lists alerts of the types in ZmConstants.geofenceEvents that have status n, a, e or q, through loader
 * id 1, highest _alertId first. The add button opens AddProximityAlert.
 */
public class ProximityAlertsScreen extends ZmFragment implements LoaderManager.LoaderCallbacks {

    private Context context;
    private Activity activity;
    private ZmApplication app;
    private RecyclerView alertsRecycler;
    private RelativeLayout infoContainer;
    private LinearLayout listBackground;
    private ProximityAlertAdapter adapter;
    private View rootView;

    /**
     * Last cursor delivered by the loader; it stays null until the first load, and while it is
     * null updateEmptyState changes nothing.
     */
    private Cursor cursor;
    private AccountManager helper;

    public View.OnClickListener addAlertListener = new View.OnClickListener() {

        @Override
        public void onClick(final View arg0) {

            // && short-circuits, so showFullscreen is only called when at least one matching alert
            // exists; if it returns true, this tap does not open AddProximityAlert.
            List invited = AlertRepository.getInstance(context).findAllMatching(ZmConstants.geofenceEvents);
            Logger.log("RobinAlerts", "size: " + invited.size());
            if ((invited.size() > 0) && (getAdManager().showFullscreen(R.id.fabAddAlert))) {

            }
            else {
                AnalyticsTracker.logEvent("clk", "proximityAlert_addDevBtn");

                Intent addGeofenceIntent = new Intent(context, AddProximityAlert.class);
                startActivity(addGeofenceIntent);
            }
        }

    };

    @Override
    public void onLoadFinished(final Loader cursorLoader, final Object cursorObject) {
        // Stored before updateEmptyState because that method reads the field rather than taking a
        // parameter.
        cursor = (Cursor) cursorObject;

        updateEmptyState();
        adapter.swapCursor(cursor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.proximity_alerts_screen, container, false);
        context = getActivity();
        activity = getActivity();
        activity.getWindow();
        app = (ZmApplication) activity.getApplication();

        helper = new AccountManager(context);

        alertsRecycler = (RecyclerView) rootView.findViewById(R.id.rvAlertsRecyclerView);

        listBackground = (LinearLayout) rootView.findViewById(R.id.llAlertsListBg);

        infoContainer = (RelativeLayout) rootView.findViewById(R.id.llInfoProximityContainer);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabAddAlert);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.secondary_color_notification)));
        fab.setOnClickListener(addAlertListener);

        adapter = new ProximityAlertAdapter(context);
        alertsRecycler.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        alertsRecycler.setLayoutManager(llm);

        // Starting state: information panel shown and list hidden until a non-empty cursor
        // arrives.
        infoContainer.setVisibility(View.VISIBLE);
        listBackground.setVisibility(View.GONE);

        // If initLoader throws IllegalStateException, the failure is only logged and no loader
        // runs, so the view keeps its starting state.
        try {
            getLoaderManager().initLoader(1, null, this);
        }
        catch (IllegalStateException e) {
            Logger.log(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
        }

        return rootView;
    }

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(ProximityAlertsScreen.class.getName());
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // Only id 1 yields a loader; any other id returns null.
        switch (id) {
        case 1:
            // Rows come back with the highest _alertId first, and the adapter shows them in that
            // order.
            cursorLoader = new CursorLoader(context, new AlertsContract(context).getContentUri(), AlertsContract.columns,
                    buildAlertFilter(), null, "_alertId desc ");
            break;

        default:
            cursorLoader = null;
            break;
        }
        return cursorLoader;
    }

    /**
     * Builds the selection string. With geofenceEvents of {"x","y"} the result is: _type IN ('x',
     * 'y') AND (_status = 'n' OR _status = 'a' OR _status = 'e' OR _status = 'q' ).
     */
    private String buildAlertFilter() {
        StringBuilder typeClause = new StringBuilder();
        String[] typesWhere = ZmConstants.geofenceEvents;
        // When the type array is null, the IN clause and its AND are skipped, leaving only the
        // status condition.
        if (typesWhere != null) {
            typeClause.append("_type IN (");
            // x counts the types from 1, so the comma is left out after the last one: with 2
            // types, the separator follows only the first.
            int x = 1;
            for (String type : typesWhere) {
                typeClause.append("'" + type + "'");
                if (typesWhere.length != x) {
                    typeClause.append(", ");
                }
                x++;
            }
            typeClause.append(") AND ");
            Logger.log(getClass().getName(), "AlertsDAO - getActiveAlertsCursor() - typeClause: " + typeClause);
        }

        typeClause.append("(");

        typeClause.append("_status = 'n' OR ");
        typeClause.append("_status = 'a' OR ");
        typeClause.append("_status = 'e' OR ");
        typeClause.append("_status = 'q' ");

        typeClause.append(")");

        return typeClause.toString();
    }

    @Override
    public void onLoaderReset(final Loader cursorLoader) {
        // Called when the loader's data becomes invalid, so the adapter is given null in place of
        // the old cursor.
        adapter.swapCursor((Cursor) null);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this.getActivity());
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

        // Screen registration and nav refresh run only when the fragment is visible;
        // onHiddenChanged covers the hidden-then-shown case.
        if (this.isVisible()) {
            app.setCurrentScreen(13);
            ((Main) activity).getNavigation().getDrawer().refresh();
            ((Main) activity).updateTitle();
        }

        // Re-applies panel and list visibility from the last delivered cursor; before the first
        // load this has no effect.
        updateEmptyState();
        AppUtils.applyStatusBarColor(activity);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            app.setCurrentScreen(13);
            ((Main) activity).getNavigation().getDrawer().refresh();
            ((Main) activity).updateTitle();
        }
    }

    private void updateEmptyState() {
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                infoContainer.setVisibility(View.VISIBLE);
                listBackground.setVisibility(View.GONE);
            }
            else {
                infoContainer.setVisibility(View.GONE);
                listBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 199 with any result other than 0 (Activity.RESULT_CANCELED) refreshes the
        // drawer; errors are logged.
        if ((resultCode != 0) && (requestCode == 199)) {
            try {
                ((Main) activity).getNavigation().getDrawer().refresh();
            }
            catch (Exception ex) {
                Logger.log(getClass().getName(), "onActivityResult - Error Loading panic contacts");
            }
        }
    }

}
