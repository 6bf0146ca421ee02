/*
 * Shows this device's family permission requests, read from the notifications content provider
 * through loader id 2, and lets non-admin devices type and send a new request. onCreateView and
 * bindViews fill a PermissionViews holder and set role-based labels and visibility. onResume
 * registers four runnables with ZmApplication, then posts a task that attaches listeners, creates
 * the adapter once and starts the loader. onStop and hiding clear those runnables. A send builds a
 * Notification3, stores it through the EventRepository and enables sync on a new thread, and
 * sentRunnable and enableRunnable restore the input controls once ZmApplication runs them.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.data.providers.NotificationsContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.cards.holders.PermissionRequestCard;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.widgets.SmartEditText;

import java.util.Calendar;

public class FamilyPermissionScreen extends ZmFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    private final String predefPermissionsKey = "predefPermissions";
    /**
     * Static, so it is shared by every instance and readable from outside; it is true from
     * onResume or unhiding until onStop or hiding.
     */
    public static boolean isScreenVisible = false;
    /**
     * Repository used to store outgoing requests, switch on sync and clear all events.
     */
    EventRepository sender;
    private Store accountManager;
    private Device accountInfo;
    private Context context;
    private ZmActivity activity;
    private Fragment fragment;

    private PermissionViews views;

    private SettingsStore settings;

    private Toast toast;

    private View rootView;

    private CardsAdapter adapter;

    /**
     * Request currently being sent; it is cleared at the start of each send tap and again in
     * sentRunnable.
     */
    private Notification3 pendingRequest = null;

    /**
     * Set once the loader returns at least one row and never reset here. It stops bindViews from
     * hiding the list for non-admins and stops hideTypeBox from showing the "no requests" text.
     */
    private boolean hasLoadedData = false;

    private ZmApplication application;

    /**
     * The class implements the raw LoaderCallbacks interface, so this typed alias is what gets
     * passed to initLoader and restartLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw interface delivers an Object, so the cast relies on onCreateLoader building only
        // CursorLoaders.
        Cursor cursor = (Cursor) data;
        try {
            switch (loader.getId()) {
                case 2:
                    if (adapter != null) {
                        // For example, a query with 3 matching rows shows the list and hides both
                        // empty-state views, while 0 rows shows the empty frame and hides the
                        // content.
                        if (cursor.getCount() > 0) {
                            hasLoadedData = true;
                            views.permissionsLayout.setVisibility(View.VISIBLE);
                            views.noRequestsText.setVisibility(View.GONE);
                            views.contentLayout.setVisibility(View.VISIBLE);
                            views.noRequestsFrame.setVisibility(View.GONE);
                            adapter.swapCursor(cursor);
                            adapter.notifyDataSetChanged();
                            // Any open permission-request dialog is dismissed once fresh data is
                            // shown.
                            PermissionRequestCard.hideDialog(activity);
                        } else {
                            views.noRequestsFrame.setVisibility(View.VISIBLE);
                            views.contentLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // The load finished before the posted task in onResume created the
                        // adapter, so the query is restarted rather than dropping the cursor.
                        getLoaderManager().restartLoader(2, null,
                                loaderCallbacks);
                    }
                    break;
            }
        } catch (IllegalStateException e) {
            Logger.error(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.family_permission, container, false);

        // The hosting activity serves as the Context for resources, system services, the loader
        // and the adapter.
        context = getActivity();

        settings = SettingsStoreFactory.create(context);
        application = (ZmApplication) getActivity().getApplication();
        activity = (ZmActivity) getActivity();
        fragment = this;
        sender = EventRepositoryFactory.create(context);

        accountManager = DeviceManager.getStore(context);
        // The device decides admin or non-admin layout everywhere below; it is read again when the
        // fragment is unhidden.
        accountInfo = accountManager.getDevice();

        bindViews();

        return rootView;
    }

    @Override
    public final String getScreenName() {
        // The analytics screen name is looked up by this class's fully qualified name.
        return ScreenNames.screenNames.get(FamilyPermissionScreen.class.getName());
    }

    /**
     * Runs on creation, on every resume and on every unhide, re-finding each view in rootView and
     * reapplying role-based visibility on the same holder instance.
     */
    private void bindViews() {
        if (views == null) {
            views = new PermissionViews();
        }
        views.divider = rootView.findViewById(R.id.vDivider);
        views.permissionsLayout = (LinearLayout) rootView.findViewById(R.id.llPermissions);
        views.typeBox = (RelativeLayout) rootView.findViewById(R.id.rlTypeboxPermissions);
        views.permissionEditText = (SmartEditText) rootView.findViewById(R.id.etPermission);
        views.permissionsList = (RecyclerView) rootView.findViewById(R.id.rvFamilyPermissions);
        views.titleText = (TextView) rootView.findViewById(R.id.tvFamilyPermissionTitle);
        views.descriptionText = (TextView) rootView.findViewById(R.id.tvFamilyPermissionDesc);
        views.sendButton = (ImageView) rootView.findViewById(R.id.ivSendMessage);
        views.makeRequestButton = (Button) rootView.findViewById(R.id.btnMakeRequest);
        views.noRequestsText = (TextView) rootView.findViewById(R.id.tvNoRequests);
        views.noRequestsFrame = (FrameLayout) rootView.findViewById(R.id.llNonePermissionRequest);
        views.contentLayout = (LinearLayout) rootView.findViewById(R.id.llPermissionsContent);

        views.sendButton.setColorFilter(ContextCompat.getColor(context, R.color.grey_subheader));

        // Role-specific setup runs only when the layout contains the type box.
        if (views.typeBox != null) {
            if (!accountInfo.isAdmin()) {
                // Non-admins start with the list hidden, but once rows have loaded a rebind leaves
                // it visible.
                if (!hasLoadedData) {
                    views.permissionsLayout.setVisibility(View.GONE);
                }
            } else {
                // Admins get their own title and description and no request button, because they
                // answer requests rather than make them.
                views.titleText.setText(context.getString(R.string.family_permissions));
                views.descriptionText.setText(context.getString(R.string.ask_your_parent_desc_admin));
                views.permissionsLayout.setVisibility(View.VISIBLE);
                views.noRequestsText.setVisibility(View.GONE);
                views.makeRequestButton.setVisibility(View.GONE);
            }
        }

        // The divider view is shown only below API 21.
        if (Build.VERSION.SDK_INT < 21) {
            views.divider.setVisibility(View.VISIBLE);
        }
    }

    public void onResume() {
        super.onResume();
        ((Main) getActivity()).hideLoading();
        views.sendButton.setEnabled(true);
        // Page selection, drawer closing and title update happen only while the fragment is
        // actually visible, not when it resumes hidden.
        if (isVisible()) {
            application.selectPage(12);
            ((Main) activity).getMenu().getDrawer().close();
            ((Main) activity).updateTitle();
        }

        // Callbacks are registered before the views are rebound, so ZmApplication can reach this
        // screen right away.
        registerCallbacks();
        bindViews();

        // Work is posted to the view's queue, so listeners, adapter and loader are set up after
        // the current layout pass. initLoader reuses an existing loader with id 2 instead of
        // querying again.
        getView().post(new Runnable() {

            @Override
            public void run() {
                views.sendButton.setOnClickListener(sendClickListener);
                views.makeRequestButton.setOnClickListener(askClickListener);
                views.permissionEditText.setEditorActionListener(editorActionListener);
                // The adapter and layout manager are created only once per fragment, since the
                // adapter outlives resume cycles.
                if (adapter == null) {
                    adapter = new CardsAdapter(context, activity, (FamilyPermissionScreen) fragment);
                    views.permissionsList.setLayoutManager(new LinearLayoutManager(context));
                    views.permissionsList.setAdapter(adapter);
                }
                getLoaderManager().initLoader(2, null, loaderCallbacks);
            }
        });
        isScreenVisible = true;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding clears the same four ZmApplication slots as onStop, so nothing calls into a
        // hidden screen.
        if (hidden) {
            isScreenVisible = false;
            ZmApplication.setEnableRunnable(null);
            ZmApplication.setSentRunnable(null);
            ZmApplication.setRefreshRunnable(null);
            ZmApplication.setNoopRunnable(null);
            hideTypeBox();
        } else {
            ((Main) getActivity()).hideLoading();
            views.sendButton.setEnabled(true);
            application.selectPage(12);
            ((Main) activity).getMenu().getDrawer().close();
            ((Main) activity).updateTitle();
            isScreenVisible = true;
            // The device is fetched again on unhide, so a changed admin status is reflected by the
            // following bindViews.
            accountManager = DeviceManager.getStore(context);
            accountInfo = accountManager.getDevice();
            bindViews();
            registerCallbacks();
        }
    }

    private void registerCallbacks() {
        ZmApplication.setSentRunnable(sentRunnable);
        ZmApplication.setEnableRunnable(enableRunnable);
        ZmApplication.setRefreshRunnable(refreshRunnable);
        ZmApplication.setNoopRunnable(noopRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This session is paired with endSession in onStop.
        AnalyticsTracker.startSession(getActivity());
        AnalyticsTracker.logEvent("open", "askYourParent_actSelf");
    }

    public void onStop() {
        super.onStop();
        isScreenVisible = false;
        // onResume registers them again
        ZmApplication.setEnableRunnable(null);
        ZmApplication.setSentRunnable(null);
        ZmApplication.setRefreshRunnable(null);
        ZmApplication.setNoopRunnable(null);
        AnalyticsTracker.endSession();
        hideTypeBox();
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View p0) {
            // Because the field is cleared first, the block below builds a fresh request on every
            // tap with non-empty text.
            pendingRequest = null;
            // Only completely empty text is skipped; whitespace-only text is still sent.
            if (!views.permissionEditText.getText().toString().equalsIgnoreCase("")) {
                ((Main) getActivity()).showLoading();
                // Send and input stay disabled until sentRunnable or enableRunnable turns them
                // back on.
                views.sendButton.setEnabled(false);
                views.permissionEditText.setEnabled(false);
                hideTypeBox();

                if (pendingRequest == null) {
                    pendingRequest = new Notification3();
                    // The timestamp is in Unix seconds, while the foreign id uses the current time
                    // in milliseconds.
                    pendingRequest.setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
                    pendingRequest.setMessage(views.permissionEditText
                            .getText().toString());
                    // Status "n" is one of the statuses the loader's query selects, so the new
                    // request can appear in the list.
                    pendingRequest.setStatus("n");
                    pendingRequest.setPayloadForeignId("" + AppUtils.currentTimeMillis());
                    pendingRequest.setStatusPermission("p");
                    pendingRequest.setSeverity("normal");
                    pendingRequest.setPlace("family-permission");
                    pendingRequest.setEventType("familyPermission");
                    pendingRequest.setSenderDeviceId(accountInfo.getDeviceId());
                    pendingRequest.addOnlineDevices(context);
                    // The request is stored locally first; the sync that follows is started on its
                    // own thread.
                    sender.insertOrRefresh(pendingRequest, false);
                    EventReporter.sendEvent(context, "askYourParent",
                            "askYourParentList", "tap", "ask");
                }
                // The sender runs on a background thread that needs its own Looper
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        // Each tap starts a new thread, so Looper.prepare is called once per
                        // thread and does not throw.
                        Looper.prepare();
                        sender.setSyncEnabled(true);
                    }
                };
                new Thread(runnable).start();
            }
        }
    };

    private View.OnClickListener askClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Swaps the empty-state text and request button for the type box, then focuses the
            // field and asks for the soft keyboard.
            views.noRequestsText.setVisibility(View.GONE);
            views.makeRequestButton.setVisibility(View.GONE);
            views.typeBox.setVisibility(View.VISIBLE);
            views.permissionEditText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(views.permissionEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    /**
     * Registered as the refresh callback; running it clears every event held by the repository.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            sender.clearAll();
        }
    };
    /**
     * Registered in the no-op slot, so that slot holds a runnable that does nothing while this
     * screen is active.
     */
    private Runnable noopRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Restores the controls after a send without clearing the typed text, unlike sentRunnable.
     */
    private Runnable enableRunnable = new Runnable() {

        @Override
        public void run() {
            // This guards against the views not having been bound yet.
            if (views.permissionEditText != null) {
                views.permissionEditText.setEnabled(true);

                if (!accountInfo.isAdmin()) {
                    views.makeRequestButton.setVisibility(View.VISIBLE);
                }
                // getActivity is null once the fragment is detached, so hiding the loading
                // indicator is skipped then.
                if (getActivity() != null) {
                    ((Main) getActivity()).hideLoading();
                }
                views.sendButton.setEnabled(true);
            }
        }
    };
    /**
     * Runs after a successful send. It clears and re-enables the input, confirms with a toast,
     * collapses the type box and restores the controls.
     */
    private Runnable sentRunnable = new Runnable() {

        @Override
        public void run() {
            pendingRequest = null;
            if (views.permissionEditText != null) {
                AnalyticsTracker.logEvent("clk", "askYourParent_sendPermissionBtn_");
                views.permissionEditText.setText("");
                views.permissionEditText.setEnabled(true);
                // The previous toast is cancelled so that quick repeated sends replace it instead
                // of queueing.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, context.getString(R.string.message_sent), Toast.LENGTH_SHORT);
                toast.show();
                hideTypeBox();
                if (!accountInfo.isAdmin()) {
                    views.makeRequestButton.setVisibility(View.VISIBLE);
                }
                if (getActivity() != null) {
                    ((Main) getActivity()).hideLoading();
                }
                views.sendButton.setEnabled(true);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 2 is handled; any other id returns null.
        androidx.loader.content.CursorLoader loader = null;
        switch (id) {
            case 2:
                // Selects rows with status a, e, n, s or q whose _jsonData contains
                // "family-permission", newest first. The doubled % is passed to SQL as-is and
                // still acts as a wildcard in LIKE.
                loader = new androidx.loader.content.CursorLoader(context,
                        new NotificationsContract(context).getContentUri(),
                        NotificationsContract.columns,
                        "_status in ('a','e','n','s','q') AND ( _jsonData like '%%family-permission%%' )",
                        null, "_timestamp desc");
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's cursor when the loader is reset, so it no longer reads a closed
        // cursor.
        switch (loader.getId()) {
            case 2:
                if (adapter != null) {
                    adapter.swapCursor(null);
                }
                break;
        }

    }

    private void hideTypeBox() {
        // The keyboard and type box are hidden at once, while the placeholder text and request
        // button return 300 ms later.
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.hideSoftInputFromWindow(views.permissionEditText.getWindowToken(), 0);
        views.typeBox.setVisibility(View.GONE);
        // Restore the placeholder and request button once the keyboard has gone
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The "no requests" text comes back only if no rows have loaded yet.
                if (!hasLoadedData) {
                    views.noRequestsText.setVisibility(View.VISIBLE);
                }

                if (!accountInfo.isAdmin()) {
                    views.makeRequestButton.setVisibility(View.VISIBLE);
                }
            }
        }, 300);
    }

    /**
     * Only a released Back key is handled, by collapsing the type box. Other actions return false,
     * so the default handling goes on.
     */
    protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                handled = true;
                hideTypeBox();
            }
            return handled;
        }
    };

    /**
     * Holder for the screen's views, refilled from rootView on every bindViews call.
     */
    static final class PermissionViews {
        public View divider;
        public LinearLayout permissionsLayout;
        public SmartEditText permissionEditText;
        public RecyclerView permissionsList;
        public RelativeLayout typeBox;
        public TextView titleText;
        public TextView descriptionText;
        public ImageView sendButton;
        public Button makeRequestButton;
        public TextView noRequestsText;
        public FrameLayout noRequestsFrame;
        public LinearLayout contentLayout;
    }
}
