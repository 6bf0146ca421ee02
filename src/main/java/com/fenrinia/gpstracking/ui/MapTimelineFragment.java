/*
 * Shows the timeline screen: a map card as a RecyclerView header above event cards that a
 * CursorLoader reads from the notifications provider, with device and category spinners to narrow
 * the list. onCreateView builds the views and listeners. onResume registers static ZmApplication
 * callbacks and, on the first resume only, posts delayed setup that starts loaders 2 (event cards)
 * and 3 (devices) and the ad banner; onPause and onHiddenChanged clear or restore those callbacks.
 * The spinner listeners write selectedDevice and selectedCategory and restart loader 2, and
 * onCreateLoader turns those fields, account feature flags and settings into the SQL selection. A
 * floating "more" button opens an animated menu and hides while the list is dragged upward.
 */
package com.fenrinia.gpstracking.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.data.providers.DevicesContract;
import com.brarinix.fenrinia.api.data.providers.NotificationsContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.FilterCategoryAdapter;
import com.fenrinia.gpstracking.adapters.FilterDeviceAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.cards.decoration.SpacingDecoration;
import com.fenrinia.gpstracking.cards.holders.CheckinCard;
import com.fenrinia.gpstracking.cards.holders.GeofenceCard;
import com.fenrinia.gpstracking.cards.holders.PanicCard;
import com.fenrinia.gpstracking.cards.holders.PermissionRequestCard;
import com.fenrinia.gpstracking.cards.holders.PlaceAlertCard;
import com.fenrinia.gpstracking.cards.holders.RatingCard;
import com.fenrinia.gpstracking.cards.holders.SpeedCard;
import com.fenrinia.gpstracking.cards2.MapCard;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.tutorial.TutorialDialog;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;
import com.fenrinia.gpstracking.ui.gps.GpsDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MapTimelineFragment extends ZmFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static boolean sTimelineShown;
    /**
     * Set true when the fragment becomes visible in onResume or onHiddenChanged, and false when it
     * is hidden or stopped; being static, it reflects the last instance that changed it.
     */
    public static boolean timelineVisible;
    /**
     * Static request flag: the next onResume clears both filter fields, reloads primaryDevice,
     * restarts loader 2 and then sets it back to false.
     */
    public static boolean reloadNeeded;
    /**
     * Banner height in pixels, set to 55 dp during the first-resume setup.
     */
    public int bannerHeight;
    AdManager adController;
    private ZmApplication zmApplication;
    private Main mainActivity;
    Context context;
    private LayoutInflater inflater;
    private View rootView;
    private Device mainDevice;
    private Spinner deviceSpinner;
    private Spinner categorySpinner;
    private View spinnersDivider;
    private RecyclerView recyclerView;
    private CardsAdapter cardAdapter;
    private RecyclerViewHeader recyclerHeader;
    private MapTimelineFragment self;
    private MapCard timelinePresenter;
    private FrameLayout mapLoaderFrame;
    private int mapHeight;
    private DeviceAccountStatus generalSettings;
    private LinearLayout adHolderLayout;
    private FrameLayout heightController;
    private FloatingActionButton moreButton;
    private FloatingActionButton addMemberButton;
    private FloatingActionButton chatButton;
    private LinearLayout moreLayout;
    private LinearLayout addMemberLayout;
    private LinearLayout chatLayout;
    private TextView moreLabel;
    private TextView addMemberLabel;
    private TextView chatLabel;
    private final double fabOpenRatio = .45;
    private final double fabRatioA = 0.4;
    private final double fabRatioB = 0.4;
    private final double fabRatioC = 0.3;
    private View whiteBackground;
    /**
     * Time of the last adapter redraw; refreshCards skips an unforced redraw within 15 seconds of
     * it.
     */
    private Date lastRefresh;
    Device currentDevice;
    /**
     * Device filter read by onCreateLoader; null means cards from every sender.
     */
    Device selectedDevice;
    /**
     * Index into categoryNames chosen in the category spinner and read by onCreateLoader; null
     * means no category condition.
     */
    Integer selectedCategory;
    /**
     * Set by AdBannerLoader once the banner is shown, so the banner loads once per fragment
     * instance.
     */
    boolean adLoaded = false;
    LinearLayout admobLayout;
    /**
     * Settings store created in the first-resume setup and read by onCreateLoader, addMember and
     * PhoneInputDialogListener.
     */
    SettingsStore settings;
    private int loaderAttempts = 0;
    private int maxCards = 10;
    private String[] categoryNames;
    private FilterCategoryAdapter categoryAdapter;
    private FilterDeviceAdapter deviceAdapter;
    private ReadingService deviceStatusStore;
    Store devicesManager;
    private Device primaryDevice;
    private Runnable pendingRunnable;
    private GoogleMap googleMap;

    /**
     * The LoaderManager callback object, which is this fragment; the spinner listeners pass it
     * when they restart loader 2.
     */
    LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
    @SuppressWarnings("unused")
    private boolean firstLoad = true;
    private TutorialDialog dialog = null;
    /**
     * Guards the one-time setup at the end of onResume.
     */
    private boolean resumedOnce = false;
    private Toast timeLapseToast = null;
    private boolean hasLoaded = false;
    private boolean initialized;
    /**
     * True while the more menu is open; toggleFabMenu sets it as soon as it starts.
     */
    public boolean fabExpanded = false;
    /**
     * Written by the spinner listeners; scrollListener reads both flags to keep heightController
     * visible on short filtered lists.
     */
    boolean deviceFilterActive = false;
    boolean categoryFilterActive = false;
    /**
     * True while showFab has slid moreButton off screen.
     */
    private boolean fabHidden = false;
    /**
     * Makes the first posted setup the only one that calls RatingCard.showRatingCard.
     */
    private boolean bannerShown = false;
    /**
     * Timestamp of the last reading announced by a toast, so each reading is announced at most
     * once.
     */
    private int lastTimeLapse = 0;


    public MapTimelineFragment() {
        super();
        initialized = true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri contentUri;
        String whereClause;
        String[] providerColumns;
        switch(loaderId) {
            // Loader for Cards Timeline
        case 2:
            // Base selection: rows in an active, new or sync status whose JSON marks them as
            // timeline, family-permission or real-time-request items, or as panic messages.
            whereClause = "_status in ('a','e','n','s','active','new','sync') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%family-permission%%' "
                    + "OR _jsonData like '%%realTimeRequested%%' OR (_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%' ))";
            // andIfNotEmpty("") returns "", so moreWhere always begins with the smsWords
            // exclusion, and each later exclusion is joined to it with AND.
            String moreWhere = andIfNotEmpty("") + " ( _jsonData not like '%%smsWords%%' ) ";

            // Each disabled account feature adds a NOT LIKE on its event name; with call history
            // off, for example, moreWhere becomes the smsWords clause AND the callsArrived clause.
            if (!DeviceAccountStatus.isCallHistoryEnabled()) {
                moreWhere += andIfNotEmpty(moreWhere) + " ( _jsonData not like '%%callsArrived%%' ) ";
            }

            if (!DeviceAccountStatus.isSmsHistoryEnabled()) {
                moreWhere += andIfNotEmpty(moreWhere) + " ( _jsonData not like '%%smsArrived%%' ) ";
            }

            if (!DeviceAccountStatus.isAlertOccurrencesEnabled()) {
                moreWhere += andIfNotEmpty(moreWhere) + " ( _jsonData not like '%%getAway%%' ) AND ( _jsonData not like '%%getClose%%' ) "
                        + "AND ( _jsonData not like '%%getCloseAway%%' ) ";
            }

            if (!DeviceAccountStatus.isAlertOccurrencesEnabled()) {
                moreWhere += andIfNotEmpty(moreWhere) + " ( _jsonData not like '%%overSpeed%%' ) ";
            }

            if (!DeviceAccountStatus.isAlertsEnabled()) {
                moreWhere += andIfNotEmpty(moreWhere) + " ( _jsonData not like '%%clusterOccurrence%%' ) ";
            }

            // This phone's own device id, used to hide SMS and call cards that this device itself
            // sent.
            String deviceId = DeviceManager.getStore(context).getDevice().getDeviceId();

            String selfSmsZmNotification = settings != null ? settings.getValue("selfSmsZmNotification") : null;
            String selfCallsZmNotification = settings != null ? settings.getValue("selfCallsZmNotification") : null;

            String selfFilterSubWhere = "";
            String selfSmsFilterSubWhere = "_jsonData not like '%%smsArrived%%' OR "
                    + "(_jsonData like '%%smsArrived%%' AND _jsonData not like '%%\"senderDeviceId\":\""
                    + deviceId + "\"%%')";

            String selfCallsFilterSubWhere = "_jsonData not like '%%callsArrived%%' OR "
                    + "(_jsonData like '%%callsArrived%%' AND _jsonData not like '%%\"senderDeviceId\":\""
                    + deviceId + "\"%%')";

            boolean filterFlag = false;
            // A missing setting counts as "no", so by default self-sent SMS and call cards are
            // both filtered out. Each sub-clause keeps rows of other event types and rows of that
            // type that came from another sender.
            if (selfSmsZmNotification == null || selfSmsZmNotification.equals("no")) {

                selfFilterSubWhere += andIfNotEmpty(selfFilterSubWhere) + " ( " + selfSmsFilterSubWhere + " ) ";
                filterFlag = true;
            }
            if (selfCallsZmNotification == null || selfCallsZmNotification.equals("no")) {

                selfFilterSubWhere += andIfNotEmpty(selfFilterSubWhere) + " ( " + selfCallsFilterSubWhere + " ) ";
                filterFlag = true;
            }

            // The final selection is the base clause, then moreWhere in parentheses when it is not
            // empty, then the self-sender filter when either setting asked for it; with both
            // settings "yes" it is the base clause AND ( moreWhere ).
            if (TextUtils.isEmpty(moreWhere) && moreWhere.length() <= 0) {
                if (filterFlag) {
                    whereClause = "_status in ('a','e','n','s','active','new','sync') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%family-permission%%' "
                            + "OR _jsonData like '%%realTimeRequested%%' OR (_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%' )) AND "
                            + selfFilterSubWhere;
                }
            } else {
                if (filterFlag) {
                    whereClause = "_status in ('a','e','n','s','active','new','sync') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%family-permission%%' "
                            + "OR _jsonData like '%%realTimeRequested%%' OR (_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%' )) AND ( "
                            + moreWhere + " ) AND " + selfFilterSubWhere;
                } else {
                    whereClause = "_status in ('a','e','n','s','active','new','sync') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%family-permission%%' "
                            + "OR _jsonData like '%%realTimeRequested%%' OR (_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%' )) AND ( "
                            + moreWhere + " )";
                }
            }

            // Keeps only cards whose JSON names the selected device as sender.
            if (selectedDevice != null) {
                whereClause += " AND ";
                whereClause += " (_jsonData like '%senderDeviceId\":\"" + selectedDevice.getDeviceId() + "%') ";
            }

            // The chosen name is compared against string resources, so this relies on
            // categoryNames being built from the same resources in onCreateView. The "all" entry
            // adds nothing; every other entry adds an OR list of eventType patterns inside AND (
            // ... ).
            if (selectedCategory != null) {
                if (categoryNames[selectedCategory] != null && !categoryNames[selectedCategory].equals(getString(R.string.event_type_all))) {
                    whereClause += " AND ( ";
                    if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.event_type_geolocation))) {
                        whereClause += buildEventTypeClause("gpsStatusNotification", "cardCheckin", "pauseReading", "resumetReading", "placeMonitorAlert", "getCloseAway", "getAway", "getClose", "alertInOut", "alertIn", "alertOut");
                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.event_type_speed))) {
                        whereClause += buildEventTypeClause("overSpeed", "underSpeed");

                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.family_permissions))) {
                        whereClause += buildEventTypeClause("familyPermission");

                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.event_type_call))) {
                        whereClause += buildEventTypeClause("callsArrived");

                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.history_text_title))) {
                        whereClause += buildEventTypeClause("smsArrived");
                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.event_type_checkin))) {
                        whereClause += buildEventTypeClause("cardCheckin", "checkinStatusNotification", "checkinStatusNotificationSuccess", "checkinStatusNotificationFail");
                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.event_type_others))) {
                        whereClause += buildEventTypeClause("welcomeCall", "welcomeSms", "cardRating", "inviteAccept", "inviteSent", "inviteDelete", "inviteResent", "welcomeAlertSpeed", "cardSpeedAlertForNewMember", "removeDevice");
                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equalsIgnoreCase(getString(R.string.agenda_list_title))) {
                        whereClause += buildEventTypeClause("createAgenda", "editAgenda", "notificationAgenda");
                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equalsIgnoreCase(getString(R.string.notes_title))) {
                        whereClause += buildEventTypeClause("createNote");
                    } else if (categoryNames[selectedCategory] != null && categoryNames[selectedCategory].equals(getString(R.string.event_type_panic))) {
                        // Panic reuses the panic branch of the base clause instead of an eventType
                        // match.
                        whereClause += "_jsonData like '%%device-messenger%%' AND  _jsonData like '%%panic%%'";
                    }
                    whereClause += " ) ";
                }
            }

            // Account-level opt-outs stored on primaryDevice filter the _eventType column. Without
            // wildcards, each NOT LIKE drops that exact event type.
            if (this.primaryDevice.getCfgProperty("dontReceiveSmsDevices") != null && this.primaryDevice.getCfgProperty("dontReceiveSmsDevices").equals("true")) {
                whereClause += " AND ( _eventType NOT LIKE 'smsArrived' AND  _eventType NOT LIKE 'smsWords'  )";
            }

            if (this.primaryDevice.getCfgProperty("dontReceiveCallsDevices") != null && this.primaryDevice.getCfgProperty("dontReceiveCallsDevices").equals("true")) {
                whereClause += " AND ( _eventType NOT LIKE 'callsArrived' )";
            }

            contentUri = (new NotificationsContract(context)).getContentUri();
            providerColumns = NotificationsContract.columns;
            // Newest cards come first; _id desc orders cards that share a timestamp.
            return new CursorLoader(context, contentUri, providerColumns, whereClause, null, "_timestamp desc, _id desc");
        case 3:
            Context ctx = context;
            contentUri = (new DevicesContract(ctx)).getContentUri();
            String sortOrder = "_deviceId asc";
            providerColumns = DevicesContract.columns;
            return new CursorLoader(ctx, contentUri, providerColumns, null, null, sortOrder);
        default:
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.map_timeline_fragment, container, false);

        this.inflater = inflater;
        // context and mainActivity are both the host activity, cast to Main; other methods rely on
        // that cast.
        this.context = getActivity();
        this.mainActivity = (Main) getActivity();
        self = this;

        this.zmApplication = (ZmApplication) this.mainActivity.getApplication();
        this.generalSettings = this.zmApplication.getLocationHelper();

        this.setHasOptionsMenu(true);

        // onHiddenChanged compares mainDevice with the activity's selected device to detect a
        // switch.
        this.mainDevice = ((Main) this.context).getSelectedDevice();
        this.devicesManager = DeviceManager.getStore(this.context);

        // primaryDevice is this store's own device. onCreateLoader, scrollListener and the fab
        // animations use it without a null check.
        Store tmpStore = this.devicesManager;
        if (tmpStore != null) {
            this.primaryDevice = tmpStore.getDevice();
        }

        this.mapLoaderFrame = this.rootView.findViewById(R.id.flMapLoader);

        GpsDialog.resetLaterClicked();

        List<Device> devicesList = DeviceManager.getStore(this.context).getAll();

        this.deviceSpinner = this.rootView.findViewById(R.id.spDevices);
        this.categorySpinner = this.rootView.findViewById(R.id.spCategory);
        this.spinnersDivider = this.rootView.findViewById(R.id.vSpinnersDivider);

        // Listeners are set before the adapters, and each receives this fragment twice, so
        // fragment and owner inside them are the same object.
        this.deviceSpinner.setOnItemSelectedListener(new DeviceFilterListener(self, this));
        this.categorySpinner.setOnItemSelectedListener(new CategoryFilterListener(self, this));

        // A spinner position is used directly as an index into this array in onCreateLoader.
        // Position 0 must stay the "all" entry, which the listeners and clearFiltersIfSet treat as
        // no filter.
        this.categoryNames = new String[] {
                this.context.getResources().getString(R.string.event_type_all),
                this.context.getResources().getString(R.string.event_type_geolocation),
                this.context.getResources().getString(R.string.event_type_speed),
                this.context.getResources().getString(R.string.family_permissions),
                this.context.getResources().getString(R.string.history_text_title),
                this.context.getResources().getString(R.string.event_type_call),
                this.context.getResources().getString(R.string.event_type_checkin),
                this.context.getResources().getString(R.string.event_type_panic),
                this.context.getResources().getString(R.string.agenda_list_title),
                this.context.getResources().getString(R.string.notes_title),
                this.context.getResources().getString(R.string.event_type_others),
        };

        // Icons in the same order as categoryNames, one for each of its eleven entries.
        int[] eventDrawables = new int[] {
                R.drawable.ic_group_white_18dp,
                R.drawable.ic_place_white_18dp,
                R.drawable.ic_av_timer_white_18dp,
                R.drawable.ic_thumbs_up_down_white_48dp,
                R.drawable.ic_message_white_18dp,
                R.drawable.ic_call_white_18dp,
                R.drawable.ic_check_white_18dp,
                R.drawable.ic_notifications_white_18dp,
                R.drawable.ic_event_white_24dp,
                R.drawable.ic_note_add_white_24dp,
                R.drawable.ic_more_horiz_white_18dp
        };

        this.categoryAdapter = new FilterCategoryAdapter(this.context, this.categoryNames, eventDrawables, this.categorySpinner);
        this.categorySpinner.setAdapter(this.categoryAdapter);

        this.deviceAdapter = new FilterDeviceAdapter(this.context, devicesList, this.deviceSpinner);
        this.deviceSpinner.setAdapter(this.deviceAdapter);
        // Both spinners start unfiltered.
        this.categorySpinner.setSelection(0);

        this.deviceSpinner.setSelection(0);

        this.mapHeight = this.context.getResources().getDisplayMetrics().heightPixels - AppUtils.dpToPx(72, this.context);
        this.heightController = this.rootView.findViewById(R.id.flHeightController);

        this.moreButton = this.rootView.findViewById(R.id.fabMore);
        // A non-admin account with more than one device gets no more button; deviceLoadRunnable
        // re-checks this later using primaryDevice.isAdminOrParent().
        if (!this.generalSettings.isAccountAdmin() && this.devicesManager.getAll().size() > 1) {
            this.moreButton.setVisibility(View.GONE);
        }
        this.addMemberButton = this.rootView.findViewById(R.id.fabAddMember);
        this.chatButton = this.rootView.findViewById(R.id.fabChat);
        this.moreLabel = this.rootView.findViewById(R.id.tvMore);
        this.addMemberLabel = this.rootView.findViewById(R.id.tvAddMember);
        this.chatLabel = this.rootView.findViewById(R.id.tvChat);

        // The two secondary buttons get 4 dp more than their current left padding on every side,
        // which shrinks their icons.
        int iconPadding = this.addMemberButton.getPaddingLeft() + AppUtils.dpToPx(4, context);

        // The more button starts in the collapsed tint that toggleFabMenu's closing animation ends
        // on.
        this.moreButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.secondary_color_notification)));
        this.addMemberButton.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        this.addMemberButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
        this.addMemberButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        this.chatButton.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        this.chatButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
        this.chatButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        this.moreLayout = this.rootView.findViewById(R.id.llMore);
        this.addMemberLayout = this.rootView.findViewById(R.id.llAddMember);
        this.chatLayout = this.rootView.findViewById(R.id.llChat);
        this.whiteBackground = this.rootView.findViewById(R.id.whiteBackground);

        // One shared listener handles all these views and dispatches on the view id.
        this.moreButton.setOnClickListener(clickListener);
        this.addMemberButton.setOnClickListener(clickListener);
        this.chatButton.setOnClickListener(clickListener);
        this.whiteBackground.setOnClickListener(clickListener);
        this.moreLabel.setOnClickListener(clickListener);
        this.addMemberLabel.setOnClickListener(clickListener);
        this.chatLabel.setOnClickListener(clickListener);

        // Lollipop and later get 12 dp margins around each button; older versions show the filters
        // divider instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int margin = AppUtils.dpToPx(12, context);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.moreButton.getLayoutParams();
            params.setMargins(margin, margin, margin, margin);
            this.moreButton.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) this.addMemberButton.getLayoutParams();
            params.setMargins(margin, margin, margin, margin);
            this.addMemberButton.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) this.chatButton.getLayoutParams();
            params.setMargins(margin, margin, margin, margin);
            this.chatButton.setLayoutParams(params);
        } else {
            this.rootView.findViewById(R.id.vFiltersDivider).setVisibility(View.VISIBLE);
        }

        // Sets the frame delay for every ValueAnimator in the process, not only this screen's.
        ValueAnimator.setFrameDelay(10);
        this.recyclerView = this.rootView.findViewById(R.id.recyclerView);
        this.cardAdapter = new CardsAdapter(context, this.mainActivity, self);

        final int cardSpace = AppUtils.dpToPx(10, this.context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);

        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.addItemDecoration(new SpacingDecoration(cardSpace, cardSpace, cardSpace));
        this.recyclerView.setAdapter(this.cardAdapter);
        // The touch listener shows or hides the fab from the drag direction, the recycler listener
        // clears the maps of recycled cards, and the scroll listener manages heightController and
        // shows the fab again near the top.
        this.recyclerView.setOnTouchListener(fabTouchListener);

        this.recyclerView.setRecyclerListener(cardScrollListener);

        this.recyclerView.addOnScrollListener(scrollListener);

        // The map card is a header view attached to the RecyclerView rather than an adapter item,
        // so adapter positions count only timeline cards.
        this.recyclerHeader = this.rootView.findViewById(R.id.header);
        this.timelinePresenter = new MapCard(this.mainActivity, self, this.primaryDevice);
        this.recyclerHeader.addView(this.timelinePresenter.createView());
        this.recyclerHeader.attachTo(this.recyclerView);

        return this.rootView;
    }

    @Override
    public final String getScreenName() {
        // Analytics screen name, looked up by this class's name.
        return ScreenNames.screenNames.get(MapTimelineFragment.class.getName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Repeats for show and hide what onResume and onPause do, because hide and show
        // transactions do not move the fragment through those lifecycle calls. Showing restores
        // location state, panic contacts, title, callbacks and ad callbacks; hiding collapses the
        // menu and clears all of them.
        super.onHiddenChanged(hidden);

        if (!hidden) {
            this.zmApplication.setLocationState(10);

            this.mainActivity.getToolbarFactory().getDrawerToggle().loadPanicContacts();
            this.mainActivity.updateToolbarTitle();
        }

        if (hidden) {
            if (this.fabExpanded) {
                this.toggleFabMenu(true);
            }
            timelineVisible = false;
            this.unregisterCallbacks();
            ZmApplication.setHideAdCallback(null);
            ZmApplication.setShowAdCallback(null);
        } else {
            timelineVisible = true;
            registerCallbacks();
            // If the activity's selected device changed while the fragment was hidden, mainDevice
            // follows it.
            if (this.mainDevice != null && this.mainDevice.getDeviceId() != null &&
                    !this.mainDevice.getDeviceId().equalsIgnoreCase(((Main) this.context).getSelectedDevice().getDeviceId())) {
                this.mainDevice = ((Main) this.context).getSelectedDevice();
            }

            MapCard presenter = this.timelinePresenter;
            if (presenter != null) {
                presenter.refreshMapMode();
                presenter.setupDevicesList();
            }
            ZmApplication.setHideAdCallback(this.hideAdRunnable);
            ZmApplication.setShowAdCallback(this.showAdRunnable);
            MapCard presenter1 = this.timelinePresenter;
            if (presenter1 != null) {
                presenter1.refreshMapMode();
            }
        }
        // Runs on both show and hide, so every transition drops any device or category filter.
        resetSpinners();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;
        try {
            int loaderId = loader.getId();
            switch(loaderId) {
            // Loader for Cards Timeline
            case 2:
                if (this.cardAdapter != null) {
                    if (cursor != null && cursor.getCount() > 0) {
                        this.cardAdapter.swapCursor(cursor);
                        this.cardAdapter.notifyDataSetChanged();
                        PermissionRequestCard.hideDialog(this.mainActivity);
                        return;
                    }
                    Logger.debug(MapTimelineFragment.class.getName(), "Entered makeFakeCursorForEmptyCard()");
                    // The fake row uses the same columns. Its _cTime is the current Unix time in
                    // seconds, and the cTime and statusTime inside its JSON are fixed strings.
                    String[] columns = new String[] {"_id", "_foreignId", "_status", "_cTime", "_timestamp", "_syncTime", "_eventType", "_jsonData"};
                    MatrixCursor emptyCursor = new MatrixCursor(columns);
                    long cTime = (System.currentTimeMillis() / 1000);
                    String message = getString(R.string.card_empty_notification);
                    String jsonData = "{\"deliveryTime\":null,\"status\":\"n\",\"severity\":\"normal\","
                            + "\"eventType\":\"emptyTimeline\",\"place\":\"device-timeline\","
                            + "\"msg\":\"" + message + "\",\"accessLevel\":\"o\",\"cTime\":\"1421695990\",\"statusTime\":\"1421696080\"}";
                    emptyCursor.addRow(new String[] {"0", "0", "a", Long.toString(cTime), "", "", "emptyTimeline", jsonData});

                    this.cardAdapter.changeCursor(emptyCursor);
                    this.cardAdapter.notifyDataSetChanged();
                    return;
                }
                LoaderManager.getInstance(this).restartLoader(2, null, loaderCallbacks);
                return;
            case 3:
                this.refreshCards(false);
                this.mainActivity.getToolbarFactory().getDrawerToggle().loadPanicContacts();
                return;
            default:
                return;
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from this callback is logged, and the load result is
            // dropped.
            Logger.error(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
        }
    }

    @SuppressWarnings("DuplicateStringLiteralInspection")
    private static String andIfNotEmpty(String where) {
        return TextUtils.isEmpty(where) && where.length() <= 0 ? "" : " AND ";
    }

    /**
     * Joins one LIKE per event type with OR, each matching eventType":"<name> anywhere in
     * _jsonData. buildEventTypeClause("overSpeed", "underSpeed") gives " _jsonData like
     * '%eventType":"overSpeed%' OR _jsonData like '%eventType":"underSpeed%' ". Because of the
     * trailing %, a name also matches longer names that begin with it, so getClose also matches
     * getCloseAway.
     */
    private static String buildEventTypeClause(String... eventTypes) {
        StringBuilder query = new StringBuilder();
        query.append(" ");
        for (int i = 0; i < eventTypes.length; i++) {
            query.append("_jsonData like '%eventType\":\"|type|%'".replace("|type|", eventTypes[i]));
            if (i < eventTypes.length - 1) {
                query.append(" OR ");
            }
        }
        query.append(" ");
        return query.toString();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int loaderId = loader.getId();
        if (loaderId == 2) {
            if (this.cardAdapter != null) {
                this.cardAdapter.swapCursor((Cursor) null);
            }
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_timeline, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(getActivity());
        AnalyticsTracker.logEvent("open", "timeline_actSelf");
    }

    /**
     * Registered for both the reading-received and reading-updated callbacks; it shows the
     * time-lapse toast and refreshes the map card.
     */
    private Runnable readingReceivedRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(getClass().getName(), "onReadingReceivedHandler(): entrou!");
            MapTimelineFragment.this.showToastTimeLapse();
            if (MapTimelineFragment.this.timelinePresenter != null) {
                MapTimelineFragment.this.timelinePresenter.refreshMapMode();
            }
        }
    };

    // Shows how long ago the current device's last reading was taken
    private void showToastTimeLapse() {
        // Does nothing when the fragment is not visible, the tutorial dialog is showing or the
        // drawer is open, so the toast never appears over them.
        if (!isVisible()) {
            return;
        }
        TutorialDialog tutorialDialog = this.dialog;
        if (tutorialDialog != null && tutorialDialog.isShowing()) {
            return;
        }
        final Main activity = this.mainActivity;
        if (activity != null && activity instanceof Main) {
            ToolbarManager factory = activity.getToolbarFactory();
            if (factory != null && factory.getDrawerToggle().isDrawerOpen()) {
                return;
            }

            // currentDevice stays null until the posted onResume setup or deviceLoadRunnable sets
            // it, and until then no toast is shown.
            Device device = this.currentDevice;
            if (device != null) {
                Reading reading = this.deviceStatusStore.getReadingByKey(device.getDeviceId());
                if (reading != null) {
                    // A toast appears only when the reading's timestamp differs from the last one
                    // announced. lastTimeLapse is updated before formatting, so a reading whose
                    // text comes back empty is not tried again.
                    if (reading.getTimestamp() != this.lastTimeLapse) {
                        this.lastTimeLapse = reading.getTimestamp();
                        // Age in seconds: the current Unix time minus the reading timestamp. For
                        // example, 1000150 - 1000000 = 150, which formatTimeLapse renders as 2
                        // with the R.string.minutes label.
                        int now = ApiUtils.toUnixSeconds(Calendar.getInstance()) - this.lastTimeLapse;
                        String timeString = this.formatTimeLapse(now);
                        if (!TextUtils.isEmpty(timeString)) {
                            Logger.info(getClass().getName(), "showToastTimeLapse(): " + timeString);
                            this.timeLapseToast = Toast.makeText(this.context, timeString, Toast.LENGTH_LONG);
                            this.timeLapseToast.setGravity(Gravity.CENTER, 0, 0);
                            this.timeLapseToast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts this fragment's runnables into static ZmApplication slots. unregisterCallbacks clears
     * the same five slots, so the two methods must list the same callbacks. Both return early when
     * the activity or its zmApplication field is null.
     */
    private void registerCallbacks() {
        if (this.mainActivity == null) {
            return;
        }
        if (this.mainActivity.zmApplication == null) {
            return;
        }

        ZmApplication.setDeviceChangedCallback(this.deviceLoadRunnable);
        // Location-status events get a runnable that does nothing.
        ZmApplication.setLocationStatusCallback(this.noopRunnable);
        ZmApplication.setReadingReceivedCallback(this.readingReceivedRunnable);
        ZmApplication.setReadingUpdatedCallback(this.readingReceivedRunnable);
        ZmApplication.setRefreshCallback(this.refreshRunnable);
    }

    private void unregisterCallbacks() {
        if (this.mainActivity == null) {
            return;
        }
        if (this.mainActivity.zmApplication == null) {
            return;
        }

        // De-initializing tasks
        ZmApplication.setDeviceChangedCallback((Runnable) null);
        ZmApplication.setLocationStatusCallback(null);
        ZmApplication.setReadingReceivedCallback(null);
        ZmApplication.setReadingUpdatedCallback(null);
        ZmApplication.setRefreshCallback(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(getClass().getName(), "onPause() entrou!");

        this.unregisterCallbacks();
    }

    @SuppressWarnings("MagicNumber")
    private Runnable deviceLoadRunnable = new Runnable() {
        @Override
        public void run() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Store devicesManager = DeviceManager.getStore(context);
                    Device requestedDevice = devicesManager.getByKey(((Main) context).getSelectedDevice().getDeviceId());
                    // If the selected device is gone from the store or has no id, the code falls
                    // back to the store's own device and makes it the activity's selection. It
                    // also sets selectedDevice, so the next creation or restart of loader 2
                    // filters cards by that device.
                    if (requestedDevice == null || requestedDevice != null && requestedDevice.getDeviceId() == null) {
                        currentDevice = devicesManager.getDevice();
                        ((Main) context).setSelectedDevice(currentDevice);
                        selectedDevice = currentDevice;
                    } else {
                        currentDevice = requestedDevice;
                    }
                    ToolbarManager toolbarManager = mainActivity.getToolbarFactory();
                    if (toolbarManager != null) {
                        toolbarManager.getDrawerToggle().loadPanicContacts();
                        toolbarManager.refreshSupportItem();
                    }
                    primaryDevice = devicesManager.getDevice();
                    // Admin or parent devices, and accounts with at most one device, see the more
                    // button; others do not.
                    if (primaryDevice.isAdminOrParent() || (!primaryDevice.isAdminOrParent() && devicesManager.getAll().size() <= 1)) {
                        moreButton.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                    }

                    // Only admin or parent devices get the map controls and history button; for
                    // other devices heightController is hidden as well.
                    if (primaryDevice.isAdminOrParent()) {
                        timelinePresenter.setControlsVisible(true);
                        timelinePresenter.setupHistoryButton();
                    } else {
                        heightController.setVisibility(View.GONE);
                        timelinePresenter.setControlsVisible(false);
                    }
                    timelinePresenter.reloadUser();
                    mainActivity.updateToolbarTitle();
                    refreshCards(false);
                }
            }, 1500);
            if (timelinePresenter != null) {
                timelinePresenter.setupDevicesList();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        this.toggleFabMenu(true);
        timelineVisible = false;
        AnalyticsTracker.endSession();
    }

    /**
     * Registered as the application's refresh callback. It reloads panic contacts when the toolbar
     * and drawer toggle exist, does a throttled card refresh and refreshes the map card.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mainActivity.getToolbarFactory() != null && mainActivity.getToolbarFactory().getDrawerToggle() != null) {
                mainActivity.getToolbarFactory().getDrawerToggle().loadPanicContacts();
            }
            refreshCards(false);
            if (timelinePresenter != null) {
                timelinePresenter.refreshMapMode();
                timelinePresenter.setupDevicesList();
            }

        }
    };

    @SuppressWarnings("MagicNumber")
    @Override
    public void onResume() {
        super.onResume();
        // Uses the same location state value that onHiddenChanged sets when the fragment is shown.
        this.zmApplication.setLocationState(10);

        this.mainActivity.getToolbarFactory().getDrawerToggle().loadPanicContacts();
        this.mainActivity.updateToolbarTitle();
        timelineVisible = true;
        try {
            GpsDialog.showDialogIfNeeded(context, mainActivity);
        } catch (IllegalArgumentException e) {
            // ignore if activity not attached to windows
            Logger.error(getClass().getName(), "IllegalArgumentException - LocationServicesCheckDialog not attached to window service.");
        }
        Logger.debug(getClass().getName(), "onResume() entrou!");
        this.registerCallbacks();
        // reloadNeeded resets only the filter fields, not the spinners, and restarts loader 2 so
        // the query is rebuilt without filters.
        if (reloadNeeded) {
            Store tmpStore = this.devicesManager;
            if (tmpStore != null) {
                this.primaryDevice = tmpStore.getDevice();
            }
            selectedDevice = null;
            selectedCategory = null;
            LoaderManager.getInstance(this).restartLoader(2, null, this.loaderCallbacks);
            reloadNeeded = false;
        }

        MapCard presenter = this.timelinePresenter;
        if (presenter != null) {
            presenter.refreshMapMode();
        }

        // Everything below runs once per fragment instance; later resumes stop here.
        if (this.resumedOnce) {
            Logger.debug(getClass().getName(), "onResume() fragmentAlreadyResumed - Saindo");
            return;
        }

        // Without Google Play services the method returns before resumedOnce is set, so the
        // one-time setup is tried again on the next resume.
        if (!(AppUtils.checkGooglePlayServices(this.context, getActivity(), false, null))) {
            Logger.debug(getClass().getName(), "onResume() checkPlayServices - Saindo");
            return;
        }

        // Posted to the view's message queue, so this setup runs after onResume returns.
        this.getView().post(new Runnable() {
            @Override
            public void run() {
                // These fields must be set before the delayed loaders start, because
                // onCreateLoader reads settings and showToastTimeLapse reads deviceStatusStore.
                settings = SettingsStoreFactory.create(context);
                deviceStatusStore = ReadingServiceFactory.create(context);
                currentDevice = ((Main) context).getSelectedDevice();

                admobLayout = rootView.findViewById(R.id.llAdmob);
                adHolderLayout = rootView.findViewById(R.id.llAdholder);
                bannerHeight = AppUtils.dpToPx(55, context);

                setHasOptionsMenu(true);

                if (!bannerShown) {
                    bannerShown = true;
                    RatingCard.showRatingCard(context, false);
                }

                // Load cards timeline
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Loaders 2 and 3 start 1000 ms after this setup, and a forced card
                        // refresh follows at 1400 ms. initLoader reuses an existing loader with
                        // the same id instead of creating a new one.
                        try {
                            Logger.debug(getClass().getName(), "getLoaderManager() - initLoader() called.");
                            LoaderManager.getInstance(MapTimelineFragment.this).initLoader(2, null, loaderCallbacks);
                            LoaderManager.getInstance(MapTimelineFragment.this).initLoader(3, null, loaderCallbacks);
                        } catch (IllegalStateException e) {
                            Logger.error(getClass().getName(), "Error - getLoaderManager() - initLoader().");
                        }
                    }
                }, 1000);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshCards(true);
                    }
                }, 1400);
                // Campaign loading starts at once, before the delayed loaders.
                cardAdapter.loadCampaigns();
            }
        });
        // Set right after posting, so the posted setup runs only once even though it has not
        // executed yet.
        this.resumedOnce = true;
        ZmApplication.setHideAdCallback(this.hideAdRunnable);
        ZmApplication.setShowAdCallback(this.showAdRunnable);
        // The banner loads 3000 ms after the first full resume; AdBannerLoader uses admobLayout,
        // which the posted setup assigns.
        new Handler().postDelayed(new AdBannerLoader(this), 3000);
    }

    private Runnable noopRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 199) {
            try {
                this.mainActivity.getToolbarFactory().getDrawerToggle().loadPanicContacts();
            } catch (Exception e) {
                Logger.error(getClass().getName(), "onActivityResult - Error Loading panic contacts");
            }
        }
    }

    /**
     * With more than one device the more button opens or closes the menu; with one device it goes
     * straight to addMember. Add-member taps and taps on the white background leave the switch and
     * close the menu, while any other id returns without touching it.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.fabMore:
                if (MapTimelineFragment.this.devicesManager.getAll().size() > 1) {
                    // false opens a closed menu and closes an open one, because only !fabExpanded
                    // && !collapse takes the opening branch.
                    MapTimelineFragment.this.toggleFabMenu(false);
                    return;
                }
                MapTimelineFragment.this.addMember();
                return;
            case R.id.tvMore:
                MapTimelineFragment.this.toggleFabMenu(false);
                return;
            case R.id.fabAddMember:
            case R.id.tvAddMember:
                MapTimelineFragment.this.addMember();
                break;
            case R.id.whiteBackground:
                break;
            default:
                return;
            }
            // Closes the menu
            MapTimelineFragment.this.toggleFabMenu(true);
        }
    };

    // Opens the invitation screen, asking for phone validation or an upgrade when needed
    private void addMember() {
        // A missing isFreeAccount value, or "yes", sends the user to the upgrade screen. Any other
        // value counts as a paid account, which needs a validated phone before InviteFragment
        // opens.
        String isFree = this.settings.getValue("isFreeAccount");
        if (isFree != null && !(isFree.equalsIgnoreCase("yes"))) {
            if (!DeviceAccountStatus.isPhoneValidated()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(this.context.getString(R.string.phone_input_title));
                builder.setMessage(this.context.getString(R.string.need_action_verify_number));

                // This one is a cancel button
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener(this));

                // This is a confirm button
                builder.setPositiveButton(R.string.phone_input_confirm_dialog_title, new PhoneInputDialogListener(this));

                builder.show();
                return;
            }
            EventReporter.sendEvent(this.mainActivity, "invitation", "home", "tap", "open");
            this.mainActivity.openFragment(new InviteFragment(), Boolean.FALSE);
            return;
        }
        this.mainActivity.startActivity(new Intent(this.context, NewUpgradeScreenActivity.class));
    }

    /**
     * If either spinner is past position 0, resets both and returns true; otherwise changes
     * nothing and returns false.
     */
    public final boolean clearFiltersIfSet() {
        if (categorySpinner.getSelectedItemPosition() > 0 || deviceSpinner.getSelectedItemPosition() > 0) {
            resetSpinners();
            return true;
        }
        return false;
    }

    /**
     * Redraws the card list at most once every 15 seconds unless forced. The very first call only
     * records the time, so an unforced first call draws nothing. With lastRefresh at t, an
     * unforced call at t+10 s is skipped, and one at t+16 s redraws and moves lastRefresh.
     */
    public void refreshCards(boolean forceRefresh) {
        if (this.lastRefresh == null) this.lastRefresh = Calendar.getInstance().getTime();

        if (System.currentTimeMillis() - this.lastRefresh.getTime() >= 15000 || forceRefresh) {
            if (this.cardAdapter != null) {
                this.cardAdapter.notifyDataSetChanged();
            }
            this.lastRefresh = Calendar.getInstance().getTime();
        }
    }

    /**
     * Selecting position 0 lets the spinner listeners clear the filters and restart loader 2 when
     * the selection actually changes.
     */
    private void resetSpinners() {
        categorySpinner.setSelection(0);
        deviceSpinner.setSelection(0);
    }

    public static void logShowMap() {
        Logger.debug(MapTimelineFragment.class.getName() + " showMap(): ", "Entered showMap()");
    }

    /**
     * Turns an age in seconds into relative-time text: it finds the first unit threshold the age
     * is below and divides by the unit before it. Ages 1 to 30 give just_now and 31 to 59 give "N
     * seconds ago". 90 divides to 1 and uses the singular minute label, 150 gives "2 minutes ago"
     * and 7200 gives "2 hours ago". Ages of a day or more fall past the loop: 86400 to 172799 give
     * yesterday and 200000 gives "2 days ago". An age below 1 reads timeLapses[-1], which throws
     * inside the try, so the method returns null.
     */
    private String formatTimeLapse(int timeLapse) {
        // Arrays with time lapse constants and labels
        final int[] timeLapses = {1, 60, 60 * 60, 60 * 60 * 24};
        final int[] labels = {R.string.just_now, R.string.minute, R.string.hour, R.string.yesterday};
        final int[] timeLapseLabels = {R.string.seconds, R.string.minutes, R.string.hours, R.string.days};

        String timeLapseStr = null;
        String separator = " ";
        long timeLapseDiv;

        try {
            for (int i = 0; i < timeLapses.length; i++) {
                if (timeLapse < timeLapses[i]) {
                    if (timeLapse / timeLapses[i - 1] <= 30 && i == 1) {
                        timeLapseStr = getString(R.string.just_now);
                    } else if (timeLapse / timeLapses[i - 1] > 1) {
                        timeLapseDiv = timeLapse / timeLapses[i - 1];
                        timeLapseStr = Long.toString(timeLapseDiv) + separator + getString(timeLapseLabels[i - 1]) + separator + getString(R.string.ago);
                    } else {
                        // Display "just now" or the singular label
                        if (i == 1) {
                            timeLapseStr = getString(R.string.just_now);
                        } else {
                            timeLapseStr = Long.toString(timeLapse / timeLapses[i - 1]) + separator + getString(labels[i - 1]) + separator + getString(R.string.ago);
                        }
                    }
                    break;
                }
            }
            if (timeLapseStr == null) {
                // One day displays "yesterday", and a higher gap displays the days number
                if (timeLapse / timeLapses[timeLapses.length - 1] == 1) {
                    timeLapseStr = getString(R.string.yesterday);
                } else {
                    timeLapseStr = Long.toString(timeLapse / timeLapses[timeLapses.length - 1]) + separator + getString(timeLapseLabels[timeLapses.length - 1]) + separator + getString(R.string.ago);
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getName(), "getFormattedTimelapse(): " + e.getMessage());
            return null;
        }
        return timeLapseStr;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * When a card holding a map is recycled, its map is cleared and set to type 0
     * (GoogleMap.MAP_TYPE_NONE) so the reused view does not show the previous card's map. Holders
     * whose map is still null are skipped.
     */
    private RecyclerView.RecyclerListener cardScrollListener = new RecyclerView.RecyclerListener() {
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder == null) {
                return;
            }
            if (viewHolder instanceof PlaceAlertCard) {
                PlaceAlertCard pacViewHolder = (PlaceAlertCard) viewHolder;
                if (pacViewHolder.map == null) {
                    return;
                }
                pacViewHolder.map.clear();
                pacViewHolder.map.setMapType(0);
            } else if (viewHolder instanceof SpeedCard) {
                SpeedCard scViewHolder = (SpeedCard) viewHolder;
                if (scViewHolder.map == null) {
                    return;
                }
                scViewHolder.map.clear();
                scViewHolder.map.setMapType(0);
            } else if (viewHolder instanceof PanicCard) {
                PanicCard pcViewHolder = (PanicCard) viewHolder;
                if (pcViewHolder.map == null) {
                    return;
                }
                pcViewHolder.map.clear();
                pcViewHolder.map.setMapType(0);
            } else if (viewHolder instanceof CheckinCard) {
                CheckinCard ccViewHolder = (CheckinCard) viewHolder;
                if (ccViewHolder.map == null) {
                    return;
                }
                ccViewHolder.map.clear();
                ccViewHolder.map.setMapType(0);
            } else if (viewHolder instanceof GeofenceCard) {
                GeofenceCard gfViewHolder = (GeofenceCard) viewHolder;
                if (gfViewHolder.map == null) {
                    return;
                }
                gfViewHolder.map.clear();
                gfViewHolder.map.setMapType(0);
            }
        }
    };

    private View.OnTouchListener noopTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return false;
        }
    };

    /**
     * Opens the more menu only when it is closed and collapse is false; every other call closes
     * it. Opening animates item and label alpha from 0 to 1, item bottom margins from 0 to 16 dp,
     * the button tint from secondary to primary and the rotation from 0 to 45 degrees. Closing
     * runs each of these in reverse, all over 100 ms. fabExpanded changes at once, before any
     * animation finishes.
     */
    public final void toggleFabMenu(boolean collapse) {
        float alpha0 = 0;
        float alpha1 = 1;

        int newMargin0;
        int newMargin1;

        int bgColor0;
        int bgColor1;
        int image1;

        int rotate0 = 45;
        int rotate1;

        int visibility1;
        if (!this.fabExpanded && !collapse) {
            newMargin1 = AppUtils.dpToPx(16, this.context);
            bgColor0 = ContextCompat.getColor(this.context, R.color.secondary_color_notification);
            bgColor1 = ContextCompat.getColor(this.context, R.color.base_color_primary);
            this.fabExpanded = true;
            rotate1 = 45;
            rotate0 = 0;
            visibility1 = View.VISIBLE;
            image1 = R.drawable.ic_close_white_48dp;
            newMargin0 = 0;
        } else {
            newMargin0 = AppUtils.dpToPx(16, this.context);
            visibility1 = View.GONE;
            bgColor0 = ContextCompat.getColor(this.context, R.color.base_color_primary);
            bgColor1 = ContextCompat.getColor(this.context, R.color.secondary_color_notification);
            image1 = R.drawable.ic_add_white;
            this.fabExpanded = false;
            rotate1 = 0;
            alpha0 = 1;
            alpha1 = 0;
            newMargin1 = 0;
        }

        final int visibility2 = visibility1;
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(alpha0, alpha1);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Items are made visible when the animation starts, so a fade-out can be seen, and
                // get their final VISIBLE or GONE at the end. addMemberLayout is only touched for
                // admin or parent devices.
                if (MapTimelineFragment.this.primaryDevice.isAdminOrParent()) {
                    MapTimelineFragment.this.addMemberLayout.setVisibility(View.VISIBLE);
                }
                MapTimelineFragment.this.chatLayout.setVisibility(View.VISIBLE);
                MapTimelineFragment.this.moreLabel.setVisibility(View.VISIBLE);
                MapTimelineFragment.this.whiteBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (MapTimelineFragment.this.primaryDevice.isAdminOrParent()) {
                    MapTimelineFragment.this.addMemberLayout.setVisibility(visibility2);
                }
                MapTimelineFragment.this.chatLayout.setVisibility(visibility2);
                MapTimelineFragment.this.moreLabel.setVisibility(visibility2);
                MapTimelineFragment.this.whiteBackground.setVisibility(visibility2);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float newAlpha = (float) animation.getAnimatedValue();
                if (MapTimelineFragment.this.primaryDevice.isAdminOrParent()) {
                    MapTimelineFragment.this.addMemberLayout.setAlpha(newAlpha);
                }
                // Chat fades by the sixth power of alpha (0.5 gives about 0.016), so it appears
                // late when opening and vanishes early when closing.
                MapTimelineFragment.this.chatLayout.setAlpha((float) Math.pow(newAlpha, 6));
                MapTimelineFragment.this.moreLabel.setAlpha(newAlpha);
                MapTimelineFragment.this.whiteBackground.setAlpha(newAlpha);

                if (MapTimelineFragment.this.primaryDevice.isAdminOrParent()) {
                    MapTimelineFragment.this.addMemberLayout.invalidate();
                }
                MapTimelineFragment.this.chatLayout.invalidate();
                MapTimelineFragment.this.whiteBackground.invalidate();
            }
        });
        alphaAnimator.setDuration(100);
        alphaAnimator.start();

        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), bgColor0, bgColor1);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                MapTimelineFragment.this.moreButton.setBackgroundTintList(
                        ColorStateList.valueOf((Integer) animator.getAnimatedValue())
                );
            }
        });

        // Before Lollipop the icon switches to close or add when the colour animation ends; from
        // Lollipop on the button rotates instead and the item margins are animated.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            final int resourceId = image1;
            colorAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    MapTimelineFragment.this.moreButton.setImageResource(resourceId);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

        colorAnimator.setDuration(100);
        colorAnimator.start();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            RotateAnimation animation5 = new RotateAnimation(rotate0, rotate1,
                    Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation5.setDuration(100);
            animation5.setInterpolator(new LinearInterpolator());
            // fillAfter keeps the button at its end angle after the animation, so an open menu
            // leaves it turned 45 degrees.
            animation5.setFillAfter(true);
            this.moreButton.startAnimation(animation5);

            // Both item rows get the same bottom margin on every frame; the casts require their
            // layout params to be RelativeLayout params.
            ValueAnimator marginAnimator = ValueAnimator.ofInt(newMargin0, newMargin1);
            marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int newMargin = (int) animator.getAnimatedValue();

                    RelativeLayout.LayoutParams addLayoutParams =
                            (RelativeLayout.LayoutParams) MapTimelineFragment.this.addMemberLayout.getLayoutParams();
                    RelativeLayout.LayoutParams chatLayoutParams =
                            (RelativeLayout.LayoutParams) MapTimelineFragment.this.chatLayout.getLayoutParams();

                    addLayoutParams.setMargins(addLayoutParams.leftMargin, addLayoutParams.topMargin, addLayoutParams.rightMargin, newMargin);
                    chatLayoutParams.setMargins(chatLayoutParams.leftMargin, chatLayoutParams.topMargin, chatLayoutParams.rightMargin, newMargin);

                    MapTimelineFragment.this.addMemberLayout.setLayoutParams(addLayoutParams);
                    MapTimelineFragment.this.chatLayout.setLayoutParams(chatLayoutParams);

                    MapTimelineFragment.this.addMemberLayout.invalidate();
                    MapTimelineFragment.this.chatLayout.invalidate();
                }
            });

            marginAnimator.setDuration(100);
            marginAnimator.start();
        }
    }

    // Slides the more button back in, or out of the screen
    private void showFab(boolean show) {
        // Moves the button 350 px down, or back to 0, over 200 ms. fabHidden stops a second call
        // in the same direction from starting the animation again.
        if (!show) {
            if (!this.fabHidden) {
                this.moreButton.animate().setDuration(200).translationY(350);
                this.fabHidden = true;
            }
        } else if (this.fabHidden) {
            this.moreButton.animate().setDuration(200).translationY(0);
            this.fabHidden = false;
        }
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        boolean wasAtTop = false;
        int scrollCount = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (MapTimelineFragment.this.recyclerView == null) {
                return;
            }

            int firstVisibleCard = ((LinearLayoutManager) (MapTimelineFragment.this.recyclerView.getLayoutManager()))
                    .findFirstVisibleItemPosition();

            // Once the first card is at the top and no more than 50 px of it is scrolled off, the
            // more button is shown again.
            if (firstVisibleCard == 0) {

                if (!(MapTimelineFragment.this.recyclerView.getChildAt(0) == null)) {
                    if (!(MapTimelineFragment.this.recyclerView.getChildAt(0).getTop() < -50)) {
                        MapTimelineFragment.this.showFab(true);
                    }
                }
            }
            // For admin or parent devices, heightController is shown once the first card has
            // scrolled out and hidden while it is at the top. With a filter active and at most 3
            // child views laid out, it is forced visible.
            if (MapTimelineFragment.this.primaryDevice.isAdminOrParent()) {
                if (firstVisibleCard > 0) {
                    if (MapTimelineFragment.this.heightController.getVisibility() != View.VISIBLE) {
                        MapTimelineFragment.this.heightController.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (MapTimelineFragment.this.heightController.getVisibility() != View.GONE) {
                        MapTimelineFragment.this.heightController.setVisibility(View.GONE);
                    }
                }

                if (MapTimelineFragment.this.deviceFilterActive ||
                        MapTimelineFragment.this.categoryFilterActive) {

                    final int maxItems = 3;
                    if (MapTimelineFragment.this.recyclerView.getChildCount() <= maxItems &&
                            MapTimelineFragment.this.heightController.getVisibility() != View.VISIBLE) {
                        MapTimelineFragment.this.heightController.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Tracks drag direction from where the touch started: a finger moving down shows the more
     * button and moving up hides it. ACTION_DOWN falls through into ACTION_MOVE with currentY
     * equal to startY, so the direction from the previous gesture is kept, and ACTION_UP keeps it
     * too. Returning false leaves the touch to the RecyclerView for scrolling.
     */
    private View.OnTouchListener fabTouchListener = new View.OnTouchListener() {
        float startY;
        float currentY;
        boolean movingDown;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.startY = event.getY();
            case MotionEvent.ACTION_MOVE:
                this.currentY = event.getY();
                if (this.startY < this.currentY) {
                    this.movingDown = true;
                } else if (this.startY > this.currentY) {
                    this.movingDown = false;
                }

                break;
            case MotionEvent.ACTION_UP:
                break;
            }

            MapTimelineFragment.this.showFab(this.movingDown);
            return false;
        }
    };

    /**
     * Hides admobLayout, and showAdRunnable shows it again.
     */
    private Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (MapTimelineFragment.this.admobLayout != null) {
                MapTimelineFragment.this.admobLayout.setVisibility(View.GONE);
            }
        }
    };
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (MapTimelineFragment.this.admobLayout != null) {
                MapTimelineFragment.this.admobLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
            if (requestCode == 5001) {
                for (String permission : permissions) {
                    if (permission.equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION")) {
                        MapCard presenter = this.timelinePresenter;
                        if (presenter != null) {
                            presenter.checkLocationState();
                        }
                        refreshCards(true);
                        Runnable pending = this.pendingRunnable;
                        if (pending != null) {
                            pending.run();
                            this.pendingRunnable = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Work to run once after a location permission result reaches onRequestPermissionsResult.
     */
    public final Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    public final void setPendingRunnable(Runnable pendingRunnable) {
        this.pendingRunnable = pendingRunnable;
    }

    public void setMap(GoogleMap map) {
        this.googleMap = map;
    }

    /**
     * Shows a custom dialog built with the inflater saved in onCreateView, so onCreateView must
     * have run first. Invite calls addMember and then closes the dialog; the add-later text only
     * closes it.
     */
    public void showBringFamilyDialog() {
        final AlertDialog close = new AlertDialog.Builder(this.context).create();
        LinearLayout dialogLayout = (LinearLayout) this.inflater.inflate(R.layout.popup_bring_your_family, null);
        Button invite = dialogLayout.findViewById(R.id.btnInvite);
        TextView text = dialogLayout.findViewById(R.id.tvAddLater);

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapTimelineFragment.this.addMember();
                close.dismiss();
            }
        });

        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.dismiss();
            }
        });

        close.setView(dialogLayout);
        close.show();
    }
}
