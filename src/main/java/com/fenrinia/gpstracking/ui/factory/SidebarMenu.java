/*
 * Builds and runs the app's navigation drawer: a RecyclerView of MenuItem2 rows made from the own
 * device, the family's devices, the account's role and any sidebar campaign, plus the popups for
 * sharing real-time location. The constructor attaches an ActionBarDrawerToggle to the
 * DrawerLayout and then calls rebuildMenu. rebuildMenu clears the shared menuItems list, refills
 * it and hands it to SideMenuAdapter. Three category headers are either rebuilt already expanded,
 * from the adapter's firstExpanded, secondExpanded and thirdExpanded flags, or expanded in place
 * by their click listeners. Row listeners open fragments on the Main activity or start activities.
 * A real-time session is requested through RealTimeSync.openPublic and stored as a Notification3,
 * and its JSON start_time plus duration, in seconds, decides whether it is still live.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.AlertRecord;
import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.r.ResponseHandler;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.DeviceSlotAdapter;
import com.fenrinia.gpstracking.adapters.SideMenuAdapter;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.ads.AdCampaignManager;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.settings.SettingsScreen;
import com.fenrinia.gpstracking.ui.ActivityMonitoringDebug;
import com.fenrinia.gpstracking.ui.AgendaFragment;
import com.fenrinia.gpstracking.ui.FamilyPermissionFragment;
import com.fenrinia.gpstracking.ui.InviteFragment;
import com.fenrinia.gpstracking.ui.InviteFragment2;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.NotesFragment;
import com.fenrinia.gpstracking.ui.PhoneInputActivity;
import com.fenrinia.gpstracking.ui.ProximityAlertsFragment;
import com.fenrinia.gpstracking.ui.SpeedAlertScreen;
import com.fenrinia.gpstracking.ui.SupportFaq;
import com.fenrinia.gpstracking.ui.WhereIsMyFamilyFragment;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state for one drawer: the shared row list, the adapter, the close action queued by
 * runAfterClose and the campaign subscription ids. One instance serves one activity and its
 * DrawerLayout.
 */
public final class SidebarMenu {

    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that builds this object. sendRealTimeRequest uses it to move network callbacks back to that
     * thread before it touches views or the activity.
     */
    public Handler handler;

    /**
     * Supplies the own device through getDevice and every family device through getAll.
     * rebuildMenu, addDeviceItems and showFamilyRealTimePicker re-read it on each call instead of
     * caching the lists.
     */
    Store deviceManager;

    /**
     * The same list instance lives as long as this object. The adapter receives it at
     * construction, and rebuildMenu clears and refills it before passing it to setItems again.
     * Rows added later by the category toggles go through the adapter's add methods instead of
     * this list.
     */
    private List<MenuItem2> menuItems;
    private RecyclerView menuList;
    
    private SideMenuAdapter menuAdapter;
    LayoutInflater inflater;

    /**
     * Taken from application.getLocationHelper(). Its isAccountAdmin() decides whether the
     * monitoring category and the invite row appear, and which title the permission row gets.
     */
    private DeviceAccountStatus accountState;

    ZmApplication application;
    ZmActivity activity;
    Context context;

    private RelativeLayout menuLayout;

    private SettingsStore preferences;
    /**
     * ownDevice is re-read from deviceManager at the start of each rebuildMenu. currentDevice is
     * read once from the application in the constructor and is later used only by the location
     * history row.
     */
    Device ownDevice;
    private Device currentDevice;

    /**
     * Alert configuration store used by the speed switch. hasGroups recreates it when it is null,
     * while hasSpeedEvents treats null as having no events.
     */
    RecordRepository alertStore;
 
    /**
     * Set by runAfterClose, run once by onDrawerClosed and then cleared. closeMenu clears it
     * first, so a plain close never fires an action that was queued earlier.
     */
    private Runnable pendingCloseAction;

    /**
     * Filled by loadSidebarCampaign and not reset by later rebuilds. Its additionalData supplies
     * the two subscription ids, and subscribeClickListener requires both to be non-empty.
     */
    private CampaignControl sidebarCampaign;
    private String subscriptionProductId;
    private String subscriptionAccountTypeId;

    private String campaignFieldS, campaignFieldT, campaignFieldU;

    /**
     * Does nothing when run. The constructor passes it to ZmApplication.setTask62C, once on the
     * early-return path and twice on the full path.
     */
    private Runnable noOpRunnable = new Runnable() {
        public void run() {
            // NOOP
        }
    };


    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The fields that rebuildMenu reads (deviceManager, accountState, menuList, menuAdapter,
     * menuLayout) are all set before the toggle is attached, and rebuildMenu runs last. With a
     * null drawerLayout the constructor returns after setting context, activity, drawerLayout and
     * handler, so that instance has no list, adapter or toggle.
     */
    public SidebarMenu(Context context, ZmActivity activity, DrawerLayout drawerLayout) {
        this.context = context;
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.handler = new Handler();

        if (drawerLayout == null) {
            ZmApplication.setTask62C(noOpRunnable);
            return;
        }

        // The cast requires the activity's Application to be a ZmApplication. It supplies the
        // location helper and the current device read just below.
        this.application = (ZmApplication) this.activity.getApplication();
        this.alertStore = AlertRepository.create(this.context);

        accountState = application.getLocationHelper();
        currentDevice = application.getCurrentDevice();
        // The inflater is used later to build the real-time popups from their layout resources.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        preferences = SettingsStoreFactory.create(this.context);
        deviceManager = DeviceManager.getStore(this.context);
        ownDevice = deviceManager.getDevice();
        menuItems = new ArrayList<MenuItem2>();

        // menuLayout is the drawer child that closeMenuDrawer and isMenuOpen pass to the
        // DrawerLayout. closeMenuDrawer does nothing while it is null.
        menuLayout = (RelativeLayout) this.activity.findViewById(R.id.menuSidebar);

        
        ZmApplication.setTask62C(noOpRunnable);

        
        // The adapter is built over the same menuItems list that rebuildMenu refills later. A
        // vertical LinearLayoutManager lays the rows out from top to bottom.
        menuList = (RecyclerView) this.activity.findViewById(R.id.RecyclerView);
        menuAdapter = new SideMenuAdapter(this.activity, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setLayoutManager(new LinearLayoutManager(this.context));
        
        // Kept final so the toggle's onDrawerOpened can remove it from its RelativeLayout parent
        // the first time the drawer opens while it is shown.
        final ProgressBar progressBar = (ProgressBar) this.activity.findViewById(R.id.pgBarSidebarMenu);

        // The same string resource serves as both the open and the close description. The
        // anonymous subclass keeps its own realTimeDialogShown flag, so onDrawerSlide shows the
        // real-time dialog at most once until that dialog is dismissed or the drawer closes.
        drawerToggle = new ActionBarDrawerToggle(this.activity, drawerLayout, R.string.app_name,
                R.string.app_name) {
            boolean realTimeDialogShown = false;

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resetting the flag here lets the next drag show the real-time dialog again, even
                // if the previous one was never dismissed through its listener.
                realTimeDialogShown = false;

                // A queued action runs only after the drawer has fully closed. An
                // IllegalStateException from it is logged and swallowed, and the field is cleared
                // either way, so the action runs once.
                if (pendingCloseAction != null) {
                    try {
                        pendingCloseAction.run();
                    } catch (IllegalStateException e) {
                        Logger.error(SidebarMenu.this.context.getClass().getName(), "Error on runThisAfterCloseMenu.run()");
                    }
                    pendingCloseAction = null;
                }

                // Clickable is turned off while the drawer is closed and back on in
                // onDrawerOpened. invalidateOptionsMenu in both callbacks makes the activity
                // rebuild its options menu for the new drawer state.
                drawerView.setClickable(false);
                SidebarMenu.this.activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // isShown() is true only while the bar and all its ancestors are visible. Once
                // removed, the bar has no parent, so later opens skip this block.
                if (progressBar != null && progressBar.isShown()) {
                    ((RelativeLayout) progressBar.getParent()).removeView(progressBar);
                }

                // Hides the soft keyboard using the drawer view's window token, so a keyboard
                // opened by an earlier screen does not cover the menu.
                AppUtils.hideKeyboard(SidebarMenu.this.context, drawerView.getWindowToken());

                drawerView.setClickable(true);
                SidebarMenu.this.activity.invalidateOptionsMenu();

                // Re-binds the row the adapter finds for item type 17 each time the drawer opens,
                // so that row's contents are current.
                if (menuAdapter != null) {
                    menuAdapter.refreshItemAt(menuAdapter.indexOfItemType(17));
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Runs on every slide step. When RealTimeRunnable reports a running session, it
                // shows the MapSliderFragment dialog, with rebuildMenu as the first action and
                // closeDrawers as the second, and closes the drawer at once. The drawer therefore
                // cannot be dragged open while real time runs.
                RealTimeRunnable realTime = RealTimeRunnable.getInstance();

                if (!realTimeDialogShown && realTime != null && RealTimeRunnable.isRunning()) {

                    AlertDialog.Builder builder = MapSliderFragment.createRealTimeDialog(
                            SidebarMenu.this.context, new Runnable() {
                                @Override
                                public void run() {
                                    rebuildMenu();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    SidebarMenu.this.drawerLayout.closeDrawers();
                                }
                            }
                    );
                    // The flag is set before show(), so slide events that arrive while the dialog
                    // is opening do not build a second dialog.
                    realTimeDialogShown = true;
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            realTimeDialogShown = false;
                        }
                    });

                    builder.show();

                    SidebarMenu.this.drawerLayout.closeDrawers();
                }
            }
        };

        // The toggle must be registered as a drawer listener for the callbacks above to fire.
        // syncState then matches the toggle's indicator to whether the drawer starts open or
        // closed.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // refreshRunnable is handed to ZmApplication.setTask33B. Running it calls rebuildMenu.
        ZmApplication.setTask33B(refreshRunnable);

        // The first rebuild runs only after the adapter, the layout manager and the toggle exist,
        // because rebuildMenu reads the adapter's expansion flags and calls setItems.
        rebuildMenu();
        ZmApplication.setTask62C(noOpRunnable);
    }

    public void closeMenu() {
        closeMenuDrawer(false);
    }

    /**
     * runThisAfterClose is false for a plain close, which drops any queued action. runAfterClose
     * passes true, so the action it just stored survives until onDrawerClosed. If menuLayout is
     * null, nothing closes and a stored action stays pending.
     */
    private void closeMenuDrawer(boolean runThisAfterClose) {
        if (menuLayout == null) {
            return;
        }

        if (!runThisAfterClose) {
            pendingCloseAction = null;
        }

        drawerLayout.closeDrawer(menuLayout);
    }

    /**
     * Stores the action before closing, then passes true so closeMenuDrawer keeps it. The toggle's
     * onDrawerClosed runs the action once and clears it.
     */
    public void runAfterClose(Runnable toRun) {
        pendingCloseAction = toRun;
        closeMenuDrawer(true);
    }

    /**
     * Asks the DrawerLayout about menuLayout in particular, not about any drawer it holds.
     */
    public boolean isMenuOpen() {
        return drawerLayout.isDrawerOpen(menuLayout);
    }

    /**
     * Public alias of isMenuOpen. Both answer from the same DrawerLayout query.
     */
    public boolean isDrawerOpen() {
        return isMenuOpen();
    }

    /**
     * Same as closeMenu, so it also discards any action queued by runAfterClose.
     */
    public void close() {
        closeMenu();
    }

    /**
     * Goes through refreshMenu to rebuildMenu, which rebuilds the whole list rather than a single
     * row.
     */
    public void refresh() {
        refreshMenu();
    }

    /** The family's devices, who get the panic notice, are re-read into the drawer. */
    public void loadPanicContacts() {
        refreshMenu();
    }

    /**
     * Scans every pending Notification3 and takes start_time plus duration as the expiry. An
     * expired entry gets status "i" and is written back. A live entry is returned, and if several
     * are live, the last in list order wins. Example: start_time 1000 and duration 600 give an
     * expiry of 1600. At 1601 the entry is marked and not returned; at 1600 it is still live,
     * because the test is strictly greater. If start_time cannot be read, both values stay 0 and
     * the entry counts as expired.
     */
    final Notification3 findActiveRealTimeSession() {

        Notification3 activeRTSession = null;
        List<Notification3> notificationsList = EventRepositoryFactory.create(context).getAllPending();

        // With an empty list the method returns null, which every caller treats as no live
        // session.
        if (notificationsList.size() > 0) {
            for (Notification3 notification : notificationsList) {
                JSONObject json = notification.getJson();
                int unixNow = ApiUtils.toUnixSeconds(Calendar.getInstance());
                int startTime = 0;
                int duration = 0;
                try {
                    startTime = json.getInt("start_time");
                    duration = json.getInt("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                long expTime = startTime + duration;
                if (unixNow > expTime) {
                    Notification3 expiredRTNotification = notification;
                    expiredRTNotification.setStatus("i");

                    // A new repository handle is created for each expired entry, and insert writes
                    // that notification back with its changed status.
                    EventRepository repository = EventRepositoryFactory.create(context);
                    repository.insert(expiredRTNotification);
                } else { //Check if realtime session is still valid
                    activeRTSession = notification;
                }
            }
        }
        return activeRTSession;
    }

    /**
     * Rebuilds the list from top to bottom in display order. The order is: profile header,
     * optional subscribe row, timeline, location history, the three category headers (with their
     * children when the adapter flags them expanded), a divider, support, settings and, in debug
     * mode, three developer rows. Expansion state lives in the adapter, so a rebuild reproduces
     * the categories the user had open.
     */
    private void rebuildMenu() {
        menuItems.clear();

        // Re-read so that name, avatar and role changes saved since the last rebuild show in the
        // header.
        ownDevice = deviceManager.getDevice();

        //Set own user data on top of sidebar menu
        Drawable ownDeviceAvatar;
        // getRoundedAvatar is called twice when an avatar exists. A null result falls back to the
        // grey profile drawable.
        if (SidebarMenu.this.ownDevice.getRoundedAvatar(SidebarMenu.this.context) == null) {
            ownDeviceAvatar = ContextCompat.getDrawable(SidebarMenu.this.context,
                    R.drawable.ic_device_profile_grey);
        } else {
            ownDeviceAvatar = new BitmapDrawable(activity.getResources(), SidebarMenu.this.ownDevice
                    .getRoundedAvatar(
                            SidebarMenu.this.context));
        }
        MenuItem2 ownProfileItem = new MenuItem2(0, SidebarMenu.this.ownDevice.getName(), null, ownDeviceAvatar, 4, null, null, true);
        ownProfileItem.setDevice(ownDevice);
        menuItems.add(ownProfileItem);

        // Runs right after the header, so a subscribe row, when the campaign data allows one, is
        // second in the list, above the timeline.
        loadSidebarCampaign();

        //CATEGORY (DASHBOARD)

        //Timeline Item
        MenuItem2 homeItem = new MenuItem2(10, context.getString(
                R.string.timeline),
                null,
                ContextCompat.getDrawable(context, R.drawable.ic_dashboard_white_48dp),
                0,
                timelineClickListener,
                null,
                true);
        menuItems.add(homeItem);

        //Location History Item - shown only for admin or parent
        if (ownDevice.isAdminOrParent()) {

            MenuItem2 locationHistoryItem = new MenuItem2(11, context.getString(
                    R.string.location_history),
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_history_white_48dp),
                    0,
                    locationHistoryClickListener,
                    null,
                    true);
            menuItems.add(locationHistoryItem);
        }

        // The family header appears for an admin or parent, and for any user when the store holds
        // more than one device.
        if (ownDevice.isAdminOrParent() || deviceManager.getAll().size() > 1) {
            //Category Item - FAMILY
            MenuItem2 mFamilyItem = new MenuItem2(101,
                    context.getString(R.string.my_family),
                    null,
                    null,
                    1,
                    familyToggleClickListener,
                    null,
                    true);
            menuItems.add(mFamilyItem);
        }

        // With the family category expanded, the device rows and the invite row are appended to
        // menuItems right after the header. Passing false makes the list, not the adapter, the
        // target.
        if (menuAdapter.firstExpanded) {
            addDeviceItems(false);
        }

        // Only account admins get the monitoring category. Its three children are added only while
        // secondExpanded is true.
        if (accountState.isAccountAdmin()) {

            //Category Item - Monitoring and Location
            MenuItem2 mMonitoringAndLocationItem = new MenuItem2(102,
                    context.getString(R.string.monitoring_and_location),
                    null,
                    null,
                    1,
                    monitoringToggleClickListener,
                    null,
                    true);
            menuItems.add(mMonitoringAndLocationItem);

            if (menuAdapter.secondExpanded) {

                //Where is my family Item
                MenuItem2 whereIsMyFamilyItem = new MenuItem2(18,
                        context.getString(
                                R.string.where_is_my_family),
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_person_pin_white_48dp),
                        0,
                        whereIsMyFamilyClickListener,
                        null,
                        true);
                menuItems.add(whereIsMyFamilyItem);

                //Routes and Places Item
                MenuItem2 placesItem = new MenuItem2(13,
                        context.getString(
                                R.string.places),
                        context.getString(R.string.places_type),
                        ContextCompat.getDrawable(context, R.drawable.ic_place_white_48dp),
                        0,
                        alertClickListener,
                        null,
                        true);
                menuItems.add(placesItem);

                MenuItem2 appFeaturesItem = new MenuItem2(14,
                        context.getString(
                                R.string.app_features_item_title_4),
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_av_timer_white_48dp),
                        0,
                        speedAlertClickListener,
                        speedCheckedListener,
                        true);
                // The switch on this row starts checked when hasGroups finds speed alert configs.
                appFeaturesItem.setSelected(hasGroups());
                menuItems.add(appFeaturesItem);
            }
        }

        // Computed once for the permission row: admins see the family permissions title, and other
        // users see the ask-your-parent title.
        String familyPermissionTitle =
                accountState.isAccountAdmin() ? context.getString(R.string.family_permissions) : context.getString(R.string
                        .ask_your_parent);

        //Category Item - ORGANIZATION
        MenuItem2 mOrganizationItem = new MenuItem2(103,
                context.getString(R.string.organization_and_planning),
                null,
                null,
                1,
                organizationToggleClickListener,
                null,
                true);
        menuItems.add(mOrganizationItem);

        // mutate() gives each icon its own drawable state. A later tint or filter on one row's
        // icon then leaves other uses of the same resource unchanged.
        if (menuAdapter.thirdExpanded) {
            //Permission Item
            MenuItem2 permissionItem = new MenuItem2(12, familyPermissionTitle,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_thumbs_up_down_white_48dp).mutate(),
                    0,
                    permissionsClickListener,
                    null,
                    true);
            menuItems.add(permissionItem);

            //Agenda Item
            MenuItem2 agendaItem = new MenuItem2(20,
                    context.getString(R.string.agenda_list_title),
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_event_white_24dp).mutate(),
                    0,
                    agendaClickListener,
                    null,
                    true);
            menuItems.add(agendaItem);

            //Notes Item
            MenuItem2 notesItem = new MenuItem2(22,
                    context.getString(R.string.notes_title),
                    null,
                    ContextCompat.getDrawable(context, R.drawable.ic_note_add_white_24dp).mutate(),
                    0,
                    notesClickListener,
                    null,
                    true);

            menuItems.add(notesItem);
        }

        // Built with the same fifth argument, 1, as the category headers, but with no title, icon
        // or listener.
        MenuItem2 divider = new MenuItem2(0, null, null, null, 1, null, null, true);
        menuItems.add(divider);

        //Support Item - shown only for admin or parent
        if (SidebarMenu.this.isParentOrAdmin()) {
            // Support is gated by isParentOrAdmin, which reads the deviceUserType config property,
            // not by isAdminOrParent as the rows above are.
            MenuItem2 supportItem =
                    new MenuItem2(7,
                            context.getString(R.string.support),
                            null,
                            null,
                            0,
                            supportClickListener,
                            null,
                            true);
            menuItems.add(supportItem);
        }


        MenuItem2 settingsItem =
                new MenuItem2(0,
                        context.getString(R.string.settings),
                        null,
                        null,
                        0,
                        settingsClickListener,
                        null,
                        true);
        menuItems.add(settingsItem);

        // The three developer rows exist only while ZmApplication.debugMode is set. The logs row
        // label reflects Logger.enabled at the moment of the rebuild.
        if (ZmApplication.debugMode) {

            String logsStr = Logger.enabled ? "Disable Logs" : "Enable Logs";
            MenuItem2 logsItem =
                    new MenuItem2(28,
                            logsStr,
                            null,
                            null,
                            0,
                            logsToggleClickListener,
                            null,
                            true);
            menuItems.add(logsItem);

            MenuItem2 accountItem =
                    new MenuItem2(0,
                            "Account Info",
                            null,
                            null,
                            0,
                            accountInfoClickListener,
                            null,
                            true);
            menuItems.add(accountItem);

            MenuItem2 monitoringDebug =
                    new MenuItem2(29,
                            "Monitoring Debug",
                            null,
                            null,
                            0,
                            monitoringDebugClickListener,
                            null,
                            true);
            menuItems.add(monitoringDebug);
        }


        // setItems publishes the rebuilt list to the adapter. The list view is made visible just
        // before that.
        menuList.setVisibility(View.VISIBLE);
        menuAdapter.setItems(menuItems);
    }

    /**
     * Public so other code can post a full rebuild. The constructor registers it with
     * ZmApplication.setTask33B.
     */
    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            rebuildMenu();
        }

    };

    
    /**
     * Does nothing unless loadSidebarCampaign stored both subscription ids. Otherwise it closes
     * the drawer, reports the tap and asks the activity's ad manager to open the upgrade screen.
     * Any exception from that call is ignored, so a failure leaves the drawer closed with no
     * message.
     */
    private View.OnClickListener subscribeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (TextUtils.isEmpty(subscriptionProductId)) {
                return;
            }

            if (TextUtils.isEmpty(subscriptionAccountTypeId)) {
                return;
            }

            closeMenu();
            EventReporter.sendEvent(context, "buttonSubscribe", "sidebar",
                    "tap",
                    "subscribe");

            try {
                activity.getAdManager().openUpgradeScreen("click");
            } catch (Exception e) {
                // ignored
            }
        }
    };

    /**
     * Logs the tap, then requires a validated phone: without one, the phone input dialog appears
     * instead of the invite screen. The cast requires the activity to be a Main.
     */
    public void openFamilyInvite() {

        EventReporter.sendEvent(activity, "invitation", "sidebar", "tap", "open");
        AnalyticsTracker.logEvent("clk", "sidebar_inviteBtn_");

        if (!DeviceAccountStatus.isPhoneValidated()) {
            showPhoneInputDialog();
        } else {
            ((Main) activity).openFragment(new InviteFragment(), Boolean.FALSE);
        }
    }

    /**
     * Cancel only dismisses the dialog. Confirm launches PhoneInputActivity with the own phone
     * split into national number and country code, plus deviceId and deviceKey from preferences.
     */
    private void showPhoneInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.phone_input_title));
        builder.setMessage(context.getString(R.string.need_action_verify_number));

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(R.string.phone_input_confirm_dialog_title,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        String phone = "";
                        String countryCode = "";
                        phone = ownDevice.getPhoneNumber();

                        try {
                            // Parsing with an empty default region succeeds only for numbers
                            // written in international form with a leading plus. Otherwise
                            // libphonenumber throws, the error is logged, phone keeps the raw
                            // stored value and countryCode stays empty. getNationalNumber returns
                            // a long, so leading zeros of the national part are not kept.
                            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, "");
                            int code = number.getCountryCode();
                            phone = String.valueOf(number.getNationalNumber());
                            countryCode = String.valueOf(code);
                        } catch (Exception e) {
                            Logger.error(getClass().getName(), "Error to load phone Number!");
                        }

                        Intent i = new Intent(context, PhoneInputActivity.class);
                        i.putExtra("phoneNumber", phone);
                        i.putExtra("countryCode", countryCode);
                        i.putExtra("deviceId", preferences.getValue("deviceId"));
                        i.putExtra("deviceKey", preferences.getValue("deviceKey"));
                        context.startActivity(i);
                    }
                }
        );
        builder.show();
    }

    /**
     * Applies the same phone gate as openFamilyInvite, but opens InviteFragment2 and sends no
     * AnalyticsTracker event.
     */
    public void openDeviceInvite() {
        EventReporter.sendEvent(activity, "invitation", "sidebar", "tap", "open");

        if (!DeviceAccountStatus.isPhoneValidated()) {
            showPhoneInputDialog();
        } else {
            ((Main) activity).openFragment(new InviteFragment2(), Boolean.FALSE);
        }
    }

    /**
     * Looks through the ad manager's campaigns of type SidebarCampaignItem and keeps one according
     * to its isEligible result, with later matches replacing earlier ones. The payload must hold
     * additionalData with both subscriptionProductId and subscriptionAccountTypeId. Only then are
     * the ids stored and a subscribe row appended. Any exception, including a failed Main cast or
     * bad JSON, is logged and leaves the menu without that row.
     */
    private void loadSidebarCampaign() {
        try {
            Main mainActivity = (Main) activity;
            AdCampaignManager adCampaignManager = mainActivity.getAdManager();
            if (adCampaignManager != null) {
                List<CampaignControl> campaigns = adCampaignManager.getCampaigns();
                if (campaigns != null && campaigns.size() > 0) {
                    // The application's session counter is passed to each campaign's eligibility
                    // check.
                    Integer sessions = ((ZmApplication) context.getApplicationContext()).getSessionCounter();
                    for (CampaignControl item : campaigns) {
                        if (item.getType().equals("SidebarCampaignItem")) {
                            boolean eligible = item.isEligible(context, sessions);
                            if (!eligible) {
                                sidebarCampaign = item;
                            }
                        }
                    }
                    if (sidebarCampaign != null) {
                        // The campaign's JSON text is parsed here, and additionalData is fetched
                        // with getString and parsed again into its own JSONObject before the two
                        // ids are checked.
                        JSONObject payloadJson = new JSONObject(sidebarCampaign.getJsonData());
                        if (payloadJson.has("additionalData")) {
                            JSONObject dataJson = new JSONObject(payloadJson.getString("additionalData"));
                            if (dataJson.has("subscriptionProductId") && dataJson.has("subscriptionAccountTypeId")) {
                                subscriptionProductId = dataJson.getString("subscriptionProductId");
                                subscriptionAccountTypeId = dataJson.getString("subscriptionAccountTypeId");
                                MenuItem2 subscribeItem = new MenuItem2(27,
                                        context.getString(R.string.subscribe),
                                        null,
                                        ContextCompat.getDrawable(context, R.drawable.ic_assignment_white_48dp),
                                        0,
                                        subscribeClickListener,
                                        null,
                                        true);
                                menuItems.add(subscribeItem);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(getClass().getName(), "Error to load campaigns.");
            Logger.logException(ex);
        }
    }

    /*
     * add device items if needed
     */
    private void addDeviceItems(boolean addDirectlyToAdapter) {
        // Adds one row for each family device other than the own device, matched by device id,
        // then the invite row for account admins. With addDirectlyToAdapter false the rows are
        // appended to menuItems during rebuildMenu. With true they are inserted through
        // addFirstCategoryItem when the family header is expanded in place.
        List<Device> devices = deviceManager.getAll();
        for (Device currDev : devices) {
            if (currDev.getDeviceId().equals(ownDevice.getDeviceId())) {
                continue;
            }

            Drawable baseDrawable = ContextCompat.getDrawable(context,
                    R.drawable.ic_device_profile_base_color);

            Drawable deviceAvatar;

            // Without a stored avatar, a 35 dp square ARGB bitmap is painted with a filled circle
            // in the primary color, whose radius is half the width less 2 dp. The name's first
            // character is drawn centered on it in white at 20 dp. The name needs at least one
            // character for substring(0, 1).
            if (currDev.getRoundedAvatar(context) == null) {
                int deviceAvatarWidth = AppUtils.dpToPx(35, context);
                int deviceAvatarHeight = AppUtils.dpToPx(35, context);

                Bitmap bitMap = Bitmap.createBitmap(deviceAvatarWidth, deviceAvatarHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitMap);

                Paint paintCircle = new Paint();
                paintCircle.setColor(ContextCompat.getColor(context, R.color.base_color_primary));

                paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
                paintCircle.setStrokeWidth(5);
                canvas.drawCircle(deviceAvatarWidth / 2, deviceAvatarHeight / 2, (deviceAvatarWidth / 2) - AppUtils.dpToPx(2, context),
                        paintCircle);

                Paint paintText = new Paint();
                Rect bounds = new Rect();
                paintText.setTextSize(AppUtils.dpToPx(20, context));
                paintText.setTextAlign(Paint.Align.CENTER);
                paintText.setColor(ContextCompat.getColor(context, R.color.white));

                // drawText places text by its baseline, so y is the center plus half the measured
                // glyph height. Example: bounds with top -30 and bottom 0 give a height of 30. On
                // a 70 px bitmap the baseline is then 35 + 15 = 50, so the glyph spans 20 to 50
                // and is centered.
                paintText.getTextBounds(currDev.getName().substring(0, 1), 0, 1, bounds);

                canvas.drawText(
                        currDev.getName().substring(0, 1),          // text
                        deviceAvatarWidth / 2,                         // x
                        deviceAvatarHeight / 2 + (((bounds.bottom - bounds.top) / 2)),   // y
                        paintText);                   // paint

                // The drawable wraps a mutable ARGB_8888 copy of the painted bitmap.
                BitmapDrawable finalAvatar = new BitmapDrawable(context.getResources(), bitMap.copy(Bitmap.Config.ARGB_8888, true));
                deviceAvatar = finalAvatar;
            } else {
                BitmapDrawable finalAvatar = new BitmapDrawable(activity.getResources(), currDev.getRoundedAvatar(context));
                deviceAvatar = finalAvatar;
            }

            // Integer.valueOf turns the device id string into the row's item type. Ids must be
            // decimal integers, or a NumberFormatException ends the loop.
            MenuItem2 friendItem = new MenuItem2(Integer.valueOf(currDev.getDeviceId()), currDev.getName(), null, deviceAvatar,
                    3, null, null, true);
            friendItem.setDevice(currDev);
            if (!addDirectlyToAdapter) {
                menuItems.add(friendItem);
            } else {
                menuAdapter.addFirstCategoryItem(friendItem);
            }
            
        }

        ownDevice.isAdminOrParent();

        //Invite family member
        if (accountState.isAccountAdmin()) {

            // The invite icon is tinted grey with SRC_ATOP, which recolors the icon's opaque
            // pixels and keeps its shape.
            Drawable addPersonIcon = ContextCompat.getDrawable(context, R.drawable.ic_person_add_white_48dp);
            addPersonIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon),
                    PorterDuff.Mode.SRC_ATOP);
            MenuItem2 mInviteFamilyButton = new MenuItem2(16,
                    context.getString(R.string.invite_family_member),
                    null, addPersonIcon,
                    0,
                    inviteFamilyClickListener,
                    null,
                    true);

            if (!addDirectlyToAdapter) {
                menuItems.add(mInviteFamilyButton);
            } else {
                menuAdapter.addFirstCategoryItem(mInviteFamilyButton);
            }
        }
    }

    /**
     * @return the drawerToggle
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        // Null when the constructor returned early for a missing DrawerLayout. Otherwise it is the
        // toggle registered on the drawer.
        return drawerToggle;
    }

// CLICK LISTENERS

    private View.OnClickListener inviteFamilyClickListener = new View.OnClickListener() {
        // Uses openFamilyInvite, so the invite row shares its phone-validation gate.
        public void onClick(View view) {
            openFamilyInvite();

        }
    };

    private View.OnClickListener inviteDeviceClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            openDeviceInvite();
        }
    };

    /**
     * A user type of "w", compared ignoring case, blocks the agenda with the waiting-approval
     * dialog; a null device or user type lets it through. The check reads the application's
     * current device at click time, not the ownDevice field, and casts context to Main.
     */
    private View.OnClickListener agendaClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Device currentDevice = application.getCurrentDevice();
            if ((currentDevice != null) && (currentDevice.getUserType() != null) && currentDevice.getUserType()
                    .equalsIgnoreCase("w")) {
                showWaitingApprovalDialog();
            } else {
                AgendaFragment mAgenda = new AgendaFragment();
                ((Main) context).openFragment(mAgenda, Boolean.FALSE);
            }
        }
    };

    /**
     * Closes the drawers first. It then shows the stop, extend and share options if
     * findActiveRealTimeSession finds a live session, or the duration picker to create one
     * otherwise.
     */
    private View.OnClickListener realTimeSessionClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            drawerLayout.closeDrawers();
            Notification3 activeRTSession = null;
            boolean rtActive = false;

            activeRTSession = SidebarMenu.this.findActiveRealTimeSession();

            if (activeRTSession != null) {
                rtActive = true;
            }

            if (rtActive) {
                SidebarMenu.this.showCancelRealTimeOptions(activeRTSession);
            } else {
                showRealTimeCreationDialog();
            }
        }
    };

    private View.OnClickListener supportClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_btnSidebarSupport");
            Intent i = new Intent(context, SupportFaq.class);
            context.startActivity(i);
        }
    };

    /**
     * If there is no speed alert config, the switch is forced back off and the speed alert screen
     * opens. Otherwise checking passes tag "e" and unchecking passes tag "i" to
     * setSpeedAlertState, with an analytics event for each direction.
     */
    private CompoundButton.OnCheckedChangeListener speedCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            boolean hasSpeedEvents = hasSpeedEvents();
            if (!hasSpeedEvents) {
                buttonView.setChecked(false);
                openSpeedAlertScreen();
            } else {
                String alertTag = "i";
                if (isChecked) {
                    alertTag = "e";
                    AnalyticsTracker.logEvent("clk", "slidingMenu_speedChecked");
                } else {
                    AnalyticsTracker.logEvent("clk", "slidingMenu_speedNotChecked");
                }

                setSpeedAlertState(alertTag);
            }
        }
    };

    /**
     * Opens the proximity alerts screen. The places row uses this listener.
     */
    private View.OnClickListener alertClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_alertBtn");
            ProximityAlertsFragment alertsFragment = new ProximityAlertsFragment();
            ((Main) activity).openFragment(alertsFragment, Boolean.FALSE);
        }
    };

    /**
     * Same waiting-approval gate as the agenda row. The local ownDevice here is the application's
     * current device and shadows the field.
     */
    private View.OnClickListener notesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Device ownDevice = application.getCurrentDevice();
            if ((ownDevice != null) && (ownDevice.getUserType() != null) && ownDevice.getUserType()
                    .equalsIgnoreCase("w")) {
                showWaitingApprovalDialog();
            } else {
                NotesFragment notesFragment = new NotesFragment();
                ((Main) context).openFragment(notesFragment, Boolean.FALSE);
            }
        }
    };

    /**
     * Starts SettingsScreen only when activity is non-null.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_settingsBtn");
            Intent intent = new Intent(context, SettingsScreen.class);
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
    };

    /**
     * Flips the global Logger flag and stores it as the text "true" or "false" under enableLogs.
     * The rebuild then switches the row label between Enable Logs and Disable Logs.
     */
    private View.OnClickListener logsToggleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Logger.enabled = !Logger.enabled;
            preferences.setValue("enableLogs", String.valueOf(Logger.enabled));
            rebuildMenu();
        }
    };

    private View.OnClickListener monitoringDebugClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(context, ActivityMonitoringDebug.class);
            activity.startActivity(i);
        }
    };

    /**
     * Collapsing hands the work to resetDevicesCategory. Expanding inserts the device and invite
     * rows through the adapter, sets firstExpanded so later rebuilds keep them, and refreshes the
     * header row found for type 101. In both cases endCategoryTransition runs 500 ms later on the
     * list's message queue.
     */
    private View.OnClickListener familyToggleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (menuAdapter.firstExpanded) {
                menuAdapter.resetDevicesCategory();
            } else {
                addDeviceItems(true);
                menuAdapter.firstExpanded = true;
                menuAdapter.refreshItemAt(menuAdapter.indexOfItemType(101));
            }

            menuList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuAdapter.endCategoryTransition();
                }
            }, 500);
        }
    };

    /**
     * Expanding adds the three children only when the own device isAdminOrParent, but sets
     * secondExpanded and refreshes header 102 in any case. Like the other toggles, it ends the
     * transition after 500 ms.
     */
    private View.OnClickListener monitoringToggleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (menuAdapter.secondExpanded) {
                menuAdapter.resetSettingsCategory();
            } else {
                if (ownDevice.isAdminOrParent()) {
                    MenuItem2 whereIsMyFamilyItem = new MenuItem2(18,
                            context.getString(
                                    R.string.where_is_my_family),
                            null,
                            ContextCompat.getDrawable(context, R.drawable.ic_person_pin_white_48dp),
                            0,
                            whereIsMyFamilyClickListener,
                            null,
                            true);
                    menuAdapter.addSecondCategoryItem(whereIsMyFamilyItem);

                    MenuItem2 placesItem = new MenuItem2(13,
                            context.getString(
                                    R.string.places),
                            context.getString(R.string.places_type),
                            ContextCompat.getDrawable(context, R.drawable.ic_place_white_48dp),
                            0,
                            alertClickListener,
                            null,
                            true);
                    menuAdapter.addSecondCategoryItem(placesItem);

                    MenuItem2 appFeaturesItem = new MenuItem2(14,
                            context.getString(R.string.app_features_item_title_4),
                            null,
                            ContextCompat.getDrawable(context, R.drawable.ic_av_timer_white_48dp),
                            0,
                            speedAlertClickListener,
                            speedCheckedListener,
                            true);
                    appFeaturesItem.setSelected(hasGroups());
                    menuAdapter.addSecondCategoryItem(appFeaturesItem);
                }
                menuAdapter.secondExpanded = true;
                menuAdapter.refreshItemAt(menuAdapter.indexOfItemType(102));
            }

            menuList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuAdapter.endCategoryTransition();
                }
            }, 500);
        }
    };

    /**
     * Builds the permission, agenda and notes rows in the same order rebuildMenu uses and adds
     * them through addThirdCategoryItem. It then marks the category expanded and refreshes header
     * 103.
     */
    private View.OnClickListener organizationToggleClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (menuAdapter.thirdExpanded) {
                menuAdapter.resetAlertsCategory();
            } else {
                String familyPermissionTitle =
                        accountState.isAccountAdmin() ? context.getString(R.string.family_permissions) : context.getString(R
                                .string.ask_your_parent);

                //Permission Item
                MenuItem2 permissionItem = new MenuItem2(12, familyPermissionTitle,
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_thumbs_up_down_white_48dp),
                        0,
                        permissionsClickListener,
                        null,
                        true);
                menuAdapter.addThirdCategoryItem(permissionItem);

                //Agenda Item
                MenuItem2 agendaItem = new MenuItem2(20,
                        context.getString(R.string.agenda_list_title),
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_event_white_24dp),
                        0,
                        agendaClickListener,
                        null,
                        true);
                menuAdapter.addThirdCategoryItem(agendaItem);

                //Notes Item
                MenuItem2 notesItem = new MenuItem2(22,
                        context.getString(R.string.notes_title),
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_note_add_white_24dp),
                        0,
                        notesClickListener,
                        null,
                        true);

                menuAdapter.addThirdCategoryItem(notesItem);

                menuAdapter.thirdExpanded = true;
                menuAdapter.refreshItemAt(menuAdapter.indexOfItemType(103));
            }

            menuList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuAdapter.endCategoryTransition();
                }
            }, 500);
        }
    };

    private View.OnClickListener speedAlertClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            openSpeedAlertScreen();
        }
    };

    /**
     * Same waiting-approval gate as the agenda row, then the family permission screen.
     */
    private View.OnClickListener permissionsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Device currentDevice = application.getCurrentDevice();
            if ((currentDevice != null) && (currentDevice.getUserType() != null) && currentDevice.getUserType()
                    .equalsIgnoreCase("w")) {
                showWaitingApprovalDialog();
            } else {
                openFamilyPermissionScreen();
            }
        }
    };

    /**
     * Closes the drawer with a plain close, which drops any queued action, then shows the family
     * device picker.
     */
    private View.OnClickListener realTimePickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeMenu();
            showFamilyRealTimePicker();
        }
    };

    /**
     * Closes the drawer first, then applies the waiting-approval gate before the combined
     * real-time dialog.
     */
    private View.OnClickListener realTimeShortcutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeMenu();
            Device currentDevice = application.getCurrentDevice();
            if ((currentDevice != null) && (currentDevice.getUserType() != null) && currentDevice.getUserType()
                    .equalsIgnoreCase("w")) {
                showWaitingApprovalDialog();
            } else {
                showGeneralRealTimeDialog();
            }
        }

    };

    /**
     * Opens WhereIsMyFamilyFragment with TRUE as the second argument and no extras, where most
     * other rows pass FALSE.
     */
    private View.OnClickListener whereIsMyFamilyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Device currentDevice = application.getCurrentDevice();
            if ((currentDevice != null) && (currentDevice.getUserType() != null) && currentDevice.getUserType()
                    .equalsIgnoreCase("w")) {
                showWaitingApprovalDialog();
            } else {
                ((Main) context).openFragmentWithExtras(new WhereIsMyFamilyFragment(), Boolean.TRUE, null);
            }
        }
    };

    /**
     * If a MapSliderFragment is shown, it selects currentDevice (the device read in the
     * constructor); otherwise that device is stored as Main's selected device. Either way a fresh
     * MapSliderFragment is opened afterwards. The instanceof test reads the static
     * Main.currentFragment, while the cast reads getCurrentFragment().
     */
    private View.OnClickListener locationHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_myLocationHistorySidebar");

            MapSliderFragment mapSliderFragment = new MapSliderFragment();
        
            if (Main.currentFragment instanceof MapSliderFragment) {
                MapSliderFragment mapFragment = (MapSliderFragment) ((Main) context).getCurrentFragment();
                mapFragment.selectDevice(currentDevice, false);
            } else {
                ((Main) context).setSelectedDevice(currentDevice);
            }

            ((Main) context).openFragment(mapSliderFragment, Boolean.FALSE);
        }
    };

    /**
     * When the top fragment is already a MapTimelineFragment, only the map log call runs and the
     * drawer closes. With no top fragment, or a different one, a new MapTimelineFragment is
     * opened.
     */
    private View.OnClickListener timelineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_homeBtn");
        
            ZmFragment topFragment = ((Main) context).getTopFragment();
            if (topFragment != null) {
                if (topFragment instanceof MapTimelineFragment) {
                    // the timeline is already shown, so just close the menu
                    MapTimelineFragment.logShowMap();
                    closeMenu();
                } else {
                    ((Main) context).openFragment(new MapTimelineFragment(), Boolean.FALSE);
                }
            } else {
                ((Main) context).openFragment(new MapTimelineFragment(), Boolean.FALSE);
            }
        }
    };

    /**
     * Reachable only from the debug rows. It shows the stored accountId in a plain dialog.
     */
    private View.OnClickListener accountInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Account info");
            builder.setMessage("Account Id: " + preferences.getValue("accountId"));
            builder.show();
        }
    };

    /**
     * True only for a deviceUserType config value of admin or parent, in any case; a missing
     * device or property gives false. Example: "Parent" passes and "child" does not.
     */
    private boolean isParentOrAdmin() {
        if (ownDevice == null) {
            return false;
        }

        if (ownDevice.getCfgProperty("deviceUserType") == null) {
            return false;
        }

        return ownDevice.getCfgProperty("deviceUserType")
                .equalsIgnoreCase("admin") || ownDevice.getCfgProperty("deviceUserType")
                .equalsIgnoreCase("parent");
    }

    /**
     * Takes whole seconds as text and truncates to minutes. Exactly 60 and 120 minutes become 1
     * hour and 2 hours, and any other count, including 90, is shown in minutes. Example: "3600"
     * gives the hour form, "5400" gives 90 and "3599" gives 59. Non-numeric text throws
     * NumberFormatException, which the callers' JSONException catches do not handle. The long goes
     * to MessageFormat, which applies locale digit grouping.
     */
    private String formatDuration(String duration) {
        String lessThanHourMessageFormat = context.getString(R.string.time_unit_format);
        long minutes = TimeUnit.SECONDS.toMinutes(Long.parseLong(duration));

        if (minutes >= 60) {
            if (minutes == 60) {
                return MessageFormat.format(lessThanHourMessageFormat, 1, context.getString(R.string.hour));
            } else if (minutes == 120) {
                return MessageFormat.format(lessThanHourMessageFormat, 2, context.getString(R.string.hours));
            }
        }

        return MessageFormat.format(lessThanHourMessageFormat, minutes, context.getString(R.string.minutes));
    }

    /**
     * Shared by every row that is blocked for user type "w". OK only dismisses it.
     */
    private void showWaitingApprovalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getString(R.string.feature_waiting_approval_from_parent));
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the live session's remaining time with share, extend and stop buttons. Each button
     * re-reads the session by rowId instead of holding the passed object, so each acts on whatever
     * was stored last.
     */
    private void showCancelRealTimeOptions(Notification3 activeRealTimeSession) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        final AlertDialog dialog = builder.create();

        // Inflated without a parent, so the root's layout params are not applied. The view is
        // attached later through dialog.setView.
        LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.popup_realtime_options, null);

        // Setup fields and listeners
        viewGroup.findViewById(R.id.tvMessage);
        final TextView realTimeExpiration = (TextView) viewGroup.findViewById(R.id.tvRealTimeTimeout);
        final LinearLayout getLinkButton = (LinearLayout) viewGroup.findViewById(R.id.btnGetLink);
        final LinearLayout extendRealTimeButton = (LinearLayout) viewGroup.findViewById(R.id.btnExtend);
        final LinearLayout stopSharingButton = (LinearLayout) viewGroup.findViewById(R.id.btnStopSharing);

        final long rowId = activeRealTimeSession.getRowId();

        // A Handler local to this dialog whose callbacks are all removed on dismiss, so the
        // countdown stops with the dialog.
        final Handler handler = new Handler();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeCallbacksAndMessages(null);
            }
        });
        handler.post(new Runnable() {

            @Override
            public void run() {
                EventRepository eventStore = EventRepositoryFactory.create(context);
                Notification3 notification = eventStore.findById(rowId);
                JSONObject json = notification.getJson();
                int unixNow = ApiUtils.toUnixSeconds(Calendar.getInstance());
                int expOptions = unixNow;
                int startTime = 0;
                int duration = 0;
                try {
                    startTime = json.getInt("start_time");
                    duration = json.getInt("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int expTime = startTime + duration;
                // Once the stored expiry has passed, the session is marked "i", notification 13 is
                // cancelled and the dialog closes. Through the dismiss listener, closing also ends
                // the loop.
                if (unixNow > expTime) {
                    Notification3 transientRT = notification;
                    transientRT.setStatus("i");

                    eventStore.insert(transientRT);

                    ZmApplication.cancelNotification(13);
                    dialog.dismiss();
                } else {
                    // Example: 3725 seconds left gives 1 hour, 2 minutes and 5 seconds, shown as
                    // 01:02:05. Hours are not capped at 24.
                    int remainingTime = expTime - expOptions;

                    // Update the remaining time text.
                    int hours = remainingTime / 3600;
                    int minutes = (remainingTime % 3600) / 60;
                    int seconds = (remainingTime % 60);

                    String timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    realTimeExpiration.setText(timeStr);
                    // The runnable reschedules itself every second on a Handler local to this
                    // dialog, and it re-reads the row on each tick. An extension saved by the
                    // extend button therefore shows on the next tick. The loop stops on expiry
                    // or when the dialog is dismissed.
                    handler.postDelayed(this, 1000);
                }
            }
        });

        // Builds the share text from the stored token and duration: the token replaces |token| in
        // the base URL string, and the duration goes through formatDuration. A JSONException, such
        // as a missing token, is printed and the dialog stays open.
        getLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.getSystemService(Context.CLIPBOARD_SERVICE);
                EventRepository eventStore = EventRepositoryFactory.create(context);
                Notification3 notification = eventStore.findById(rowId);
                JSONObject json = notification.getJson();
                String shareMessage;
                String shareSubject;

                try {
                    String shareMessageFormat = context.getString(R.string.share_public_real_time_location_dialog_msg);
                    String shareSubjectFormat = context.getString(R.string.share_public_real_time_location_invitation_subject);
                    String duration = SidebarMenu.this.formatDuration(json.getString("duration"));

                    String sharedLinkUrl = null;
                    String token = json.getString("token");
                    sharedLinkUrl = context.getString(R.string.share_public_real_time_base_url).replace("|token|", token);
                    shareMessage = MessageFormat.format(shareMessageFormat, ownDevice.getName(), duration, sharedLinkUrl);
                    shareSubject = MessageFormat.format(shareSubjectFormat, ownDevice.getName());

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    activity.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_screen_choose)));
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Adds 600 seconds to the stored duration and sends the unchanged start_time, the new
        // duration and the token to openPublic. Example: duration 1800 becomes 2400, which moves
        // the expiry 10 minutes later.
        extendRealTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventRepository eventStore = EventRepositoryFactory.create(context);
                final Notification3 notification = eventStore.findById(rowId);
                final JSONObject json = notification.getJson();
                int startTime = 0;
                int duration = 0;
                String sid = null;

                try {
                    startTime = json.getInt("start_time");
                    sid = json.getString("token");
                    duration = json.getInt("duration");
                    duration += 10 * 60;

                    json.put("duration", duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RealTimeSync realTimeSync = ServiceFactory.create(context);

                try {
                    // The longer duration is written to the repository only in onSuccess.
                    // onFailure does nothing, so a failed request leaves the stored session as it
                    // was.
                    realTimeSync.openPublic(startTime, duration, sid, new ResponseHandler() {

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onSuccess() {
                            // Every saved real-time change in this class follows the same relay
                            // steps: MessageRelay.nextSource, setType real-time-in-progress,
                            // setEvent with the notification, then clear.
                            notification.setJson(json);
                            eventStore.insert(notification);

                            EventDraft source = MessageRelay.nextSource();
                            source.setType("real-time-in-progress");
                            source.setEvent(notification);
                            source.clear();
                        }
                    });
                } catch (Exception e) {
                    Logger.error(getClass().getName(), "Error extendind notification. " + e.getMessage());
                }
            }
        });

        // Sends duration 0 with the original start_time and token. Only on success is the session
        // saved with duration 0 and status "i", and notification 13 cancelled. The countdown's
        // next tick then finds start_time plus 0 in the past and closes the dialog.
        stopSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop work
                final EventRepository eventStore = EventRepositoryFactory.create(context);
                final Notification3 notification = eventStore.findById(rowId);
                final JSONObject json = notification.getJson();
                int startTime = 0;
                String sid = null;

                try {
                    startTime = json.getInt("start_time");
                    sid = json.getString("token");
                    json.put("duration", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RealTimeSync realTimeSync = ServiceFactory.create(context);

                try {
                    realTimeSync.openPublic(startTime, 0L, sid, new ResponseHandler() {

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onSuccess() {
                            notification.setJson(json);
                            notification.setStatus("i");
                            eventStore.insert(notification);

                            android.app.NotificationManager nNM = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            nNM.cancel(13);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(getClass().getName(), "Error canceling notification. " + e.getMessage());
                }
            }
        });

        dialog.setView(viewGroup);
        dialog.show();
    }

    /**
     * Labels four buttons from the sharePublicLocationExpirationTimes array, whose values are read
     * as minutes, and starts a public session of the chosen length. The array must hold at least
     * four numeric entries; further entries are labeled but get no button.
     */
    private void showRealTimeCreationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();

        LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.popup_realtime_creation, null);

        // Setup fields and listeners
        viewGroup.findViewById(R.id.tvMessage);

        LinearLayout locationLinkBtn1 = (LinearLayout) viewGroup.findViewById(R.id.btn1);
        LinearLayout locationLinkBtn2 = (LinearLayout) viewGroup.findViewById(R.id.btn2);
        LinearLayout locationLinkBtn3 = (LinearLayout) viewGroup.findViewById(R.id.btn3);
        LinearLayout locationLinkBtn4 = (LinearLayout) viewGroup.findViewById(R.id.btn4);

        TextView tvLocationLinkBtn1 = (TextView) viewGroup.findViewById(R.id.tvBtn1);
        TextView tvLocationLinkBtn2 = (TextView) viewGroup.findViewById(R.id.tvBtn2);
        TextView tvLocationLinkBtn3 = (TextView) viewGroup.findViewById(R.id.tvBtn3);
        TextView tvLocationLinkBtn4 = (TextView) viewGroup.findViewById(R.id.tvBtn4);

        // PACK DATA
        String[] sharePublicLocationExpirationTimes = context.getResources().getStringArray(R.array.sharePublicLocationExpirationTimes);
        final String[] timeValueStr = new String[sharePublicLocationExpirationTimes.length];
        final long[] timeValue = new long[sharePublicLocationExpirationTimes.length];
        String lessThanHourMessageFormat = context.getString(R.string.time_unit_format);

        for (int i = 0; i < timeValueStr.length; i++) {

            timeValue[i] = Long.parseLong(sharePublicLocationExpirationTimes[i]);

            // Exactly 60 and 120 become hour labels. Any other value keeps the array's own text,
            // so MessageFormat prints it as written, with no grouping. Example: entries 15, 30, 60
            // and 120 label as 15 and 30 with the minutes word, then 1 hour and 2 hours.
            if (timeValue[i] >= 60) {
                if (timeValue[i] == 60) {
                    //1 hour
                    timeValueStr[i] = MessageFormat.format(lessThanHourMessageFormat, 1, context.getString(R.string.hour));
                } else if (timeValue[i] == 120) {
                    //2 hours
                    timeValueStr[i] = MessageFormat.format(lessThanHourMessageFormat, 2, context.getString(R.string.hours));
                } else {
                    timeValueStr[i] = MessageFormat.format(lessThanHourMessageFormat, sharePublicLocationExpirationTimes[i], context
                            .getString(R.string.minutes));
                }

            } else {
                timeValueStr[i] = MessageFormat.format(lessThanHourMessageFormat, sharePublicLocationExpirationTimes[i], context
                        .getString(R.string.minutes));
            }
        }

        // UPDATE VIEW WITH PACKED DATA
        tvLocationLinkBtn1.setText(timeValueStr[0]);
        tvLocationLinkBtn2.setText(timeValueStr[1]);
        tvLocationLinkBtn3.setText(timeValueStr[2]);
        tvLocationLinkBtn4.setText(timeValueStr[3]);
        locationLinkBtn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request starts. timeValue holds minutes, the
                // unit sendRealTimeRequest expects.
                dialog.dismiss();
                sendRealTimeRequest(timeValue[0]);

            }
        });

        locationLinkBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendRealTimeRequest(timeValue[1]);

            }
        });

        locationLinkBtn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendRealTimeRequest(timeValue[2]);

            }
        });

        locationLinkBtn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendRealTimeRequest(timeValue[3]);

            }
        });

        dialog.setView(viewGroup);
        dialog.show();
    }

    /**
     * Logs the click and opens SpeedAlertScreen on Main. Both the speed row and the speed switch
     * end here.
     */
    private void openSpeedAlertScreen() {
        AnalyticsTracker.logEvent("clk", "slidingMenu_speedAlertBtn");
        SpeedAlertScreen speedAlertScreen = new SpeedAlertScreen();
        ((Main) activity).openFragment(speedAlertScreen, Boolean.FALSE);
    }

    /**
     * Opens FamilyPermissionFragment on Main after an analytics click event.
     */
    private void openFamilyPermissionScreen() {
        AnalyticsTracker.logEvent("clk", "slidingMenu_speedAlertBtn");
        FamilyPermissionFragment familyPermissionFragment = new FamilyPermissionFragment();
        ((Main) activity).openFragment(familyPermissionFragment, Boolean.FALSE);
    }

    /**
     * Uses findAllByColumns, while hasGroups uses findAllMatching with the same
     * ZmConstants.speedEvents. The speed switch uses this result to choose between opening the
     * setup screen and changing the alert state.
     */
    private boolean hasSpeedEvents() {
        if (alertStore != null) {
            List<AlertConfig> alerts = alertStore.findAllByColumns(ZmConstants.speedEvents);
            if ((alerts != null) && !alerts.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the store on demand when it is null, then reports whether any config matches.
     * rebuildMenu and the monitoring toggle use the result for the switch's starting state.
     */
    private boolean hasGroups() {
        if (alertStore == null) {
            alertStore = AlertRepository.create(context);
        }

        List<AlertConfig> alertsList = alertStore.findAllMatching(ZmConstants.speedEvents);
        Boolean hasAlerts = false;

        if ((alertsList != null) && (alertsList.size() > 0)) {
            hasAlerts = true;
        }

        return hasAlerts;
    }

    /**
     * Loads the stored overSpeed config and does nothing when it is missing or its alert type is e
     * or q, in any case. Otherwise it sets the created time to now in Unix seconds and the start
     * position to 0, which needs the config to be an AlertRecord. It then saves with the new tag
     * when the config has a payload or its type is not "d", and runs alertStore.commit on a new
     * thread.
     */
    private void setSpeedAlertState(String alertTag) {
        AlertConfig databaseAlertConfig = alertStore.findByKey("overSpeed");
        if (databaseAlertConfig != null) {
            if (!databaseAlertConfig.getAlertType().equalsIgnoreCase("e") && !databaseAlertConfig.getAlertType()
                    .equalsIgnoreCase("q")) {

                String createTime = "" + ApiUtils.toUnixSeconds(Calendar.getInstance());
                databaseAlertConfig.setCreatedTime(createTime);
                AlertRecord alertRecord = (AlertRecord)databaseAlertConfig;
                alertRecord.setStartPos(0);

                if ((databaseAlertConfig.getAlertPayload() != null) || !databaseAlertConfig.getAlertType().equals("d")) {
                    databaseAlertConfig.setTag(alertTag);
                    AlertRepository.create(context).save(databaseAlertConfig);

                    if (alertStore != null) {
                        Runnable r = new Runnable() {
                            public void run() {
                                // Looper.prepare gives this new thread its own message queue,
                                // which Android requires before a Handler can be created on a
                                // thread. Each call uses a fresh thread, so prepare runs once per
                                // thread.
                                Looper.prepare();
                                alertStore.commit();
                            }
                        };

                        Thread thread = new Thread(r);
                        // Here this is the SidebarMenu, so the thread name is its toString
                        // followed by -syncAlerts.
                        thread.setName(this + "-syncAlerts");
                        thread.start();
                    }
                }

            }
        }
    }

    /**
     * With only one device in the store, the negative button becomes an invite shortcut that
     * replaces Cancel, because the builder keeps one negative button. The layout then shows the
     * no-members notice instead of the list. Otherwise a horizontal DeviceSlotAdapter list lets
     * the user pick a member to start real time for.
     */
    private void showFamilyRealTimePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        List<Device> allDevices = deviceManager.getAll();
        if (allDevices.size() == 1) {
            builder.setNegativeButton(context.getResources().getString(R.string.invite_family_member),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((Main) activity).openFragment(new InviteFragment(), Boolean.FALSE);
                            dialog.dismiss();
                        }
                    });
        }

        final AlertDialog dialog = builder.create();

        LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.popup_realtime_picker, null);

        // Setup fields and listeners
        RecyclerView friendsGridView = (RecyclerView) viewGroup.findViewById(R.id.devicesRecyclerView);
        if (allDevices.size() == 1) {
            TextView noMembersNotice = (TextView) viewGroup.findViewById(R.id.tvNoFamilyMembersMessage);
            TextView message = (TextView) viewGroup.findViewById(R.id.tvRealTimeTitle);
            TextView submessage = (TextView) viewGroup.findViewById(R.id.tvRealTimeSubTitle);
            noMembersNotice.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            submessage.setVisibility(View.GONE);
            friendsGridView.setVisibility(View.GONE);
        } else {
            // The adapter must tag each slot view with its MenuItem2, because the click reads the
            // device from v.getTag().
            View.OnClickListener deviceClickListener = new View.OnClickListener() {

                public void onClick(View v) {
                    Device friend = ((MenuItem2) v.getTag()).getDevice();

                    startRealTimeForDevice(friend);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };

            // Slot width is the screen width minus 48 dp, passed to the adapter along with a
            // 4-column setting. Users who are neither admin nor parent see only visible devices,
            // through setOnlyVisible.
            int popupWidth = AppUtils.getScreenSize(context)[0] - AppUtils.dpToPx(48, context);

            DeviceSlotAdapter deviceAdapter = new DeviceSlotAdapter(activity, deviceClickListener, true);
            deviceAdapter.excludeOwnerFlag();
            deviceAdapter.setOnlyVisible((ownDevice.isAdminOrParent() == false));
            deviceAdapter.setIconSize(60);
            deviceAdapter.setColumnCount(4);
            deviceAdapter.setItemWidth(popupWidth);
            deviceAdapter.setItemBackgroundRes(R.drawable.bg_white_circle);
            deviceAdapter.useFlatStyle();
            deviceAdapter.loadDevices();


            friendsGridView.setAdapter(deviceAdapter);

            friendsGridView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        }

        dialog.setView(viewGroup);
        dialog.show();
    }

    /**
     * Combines the family and public real-time options in one popup. The family button leads to
     * the device picker. The public half shows either a button to create a session or, for a live
     * session, a countdown with share, extend and stop, using the same repository steps as
     * showCancelRealTimeOptions.
     */
    private void showGeneralRealTimeDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        // Read once when the dialog is built; after that the countdown re-reads the row by id
        // every second.
        final Notification3 activeRealTimeSession = findActiveRealTimeSession();

        LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.popup_general_realtime, null);
        ImageView worldIcon = (ImageView) viewGroup.findViewById(R.id.ivIconWorld);
        worldIcon.setColorFilter(ContextCompat.getColor(activity, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
        ImageView familyIcon = (ImageView) viewGroup.findViewById(R.id.ivIconFamily);
        familyIcon.setColorFilter(ContextCompat.getColor(activity, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);

        final RelativeLayout publicRealTimeNonExistent = (RelativeLayout) viewGroup.findViewById(R.id.rlPublicRealTimeNonExistent);
        final RelativeLayout publicRealTimeExistent = (RelativeLayout) viewGroup.findViewById(R.id.rlPublicRealTimeExistent);

        Button nextFamilyRealTimeBtn = (Button) viewGroup.findViewById(R.id.btnNextFamilyRealTime);
        nextFamilyRealTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                showFamilyRealTimePicker();
            }
        });

        if (activeRealTimeSession == null) { //Real time not yet created.

            publicRealTimeNonExistent.setVisibility(View.VISIBLE);
            publicRealTimeExistent.setVisibility(View.GONE);

            Button nextOpenRealTimeBtn = (Button) viewGroup.findViewById(R.id.btnNextOpenRealTime);
            nextOpenRealTimeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    showRealTimeCreationDialog();
                }
            });
        } else {
            publicRealTimeExistent.setVisibility(View.VISIBLE);
            publicRealTimeNonExistent.setVisibility(View.GONE);

            LinearLayout extendRealTimeButton = (LinearLayout) viewGroup.findViewById(R.id.btnExtend);
            ImageView extendRealTimeIcon = (ImageView) viewGroup.findViewById(R.id.ivExtend);
            TextView extendText = (TextView) viewGroup.findViewById(R.id.tvExtend10);
            TextView extendTextMin = (TextView) viewGroup.findViewById(R.id.tvExtendMin);

            extendRealTimeIcon.setColorFilter(ContextCompat.getColor(activity, R.color.realtime_grey_buttons));
            extendText.setTextColor(ContextCompat.getColor(activity, R.color.realtime_grey_buttons));
            extendTextMin.setTextColor(ContextCompat.getColor(activity, R.color.realtime_grey_buttons));

            LinearLayout stopSharingButton = (LinearLayout) viewGroup.findViewById(R.id.btnStop);
            ImageView stopRealTimeIcon = (ImageView) viewGroup.findViewById(R.id.ivStop);
            TextView stopText = (TextView) viewGroup.findViewById(R.id.tvStop);

            stopRealTimeIcon.setColorFilter(ContextCompat.getColor(activity, R.color.realtime_grey_buttons));
            stopText.setTextColor(ContextCompat.getColor(activity, R.color.realtime_grey_buttons));

            LinearLayout getLinkButton = (LinearLayout) viewGroup.findViewById(R.id.btnShareLink);
            final TextView realTimeExpiration = (TextView) viewGroup.findViewById(R.id.tvRealTimeTimeout);

            final long rowId = activeRealTimeSession.getRowId();

            // Builds the same share text as the options popup, and the dialog closes after the
            // chooser starts.
            getLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                    EventRepository eventStore = EventRepositoryFactory.create(context);
                    Notification3 notification = eventStore.findById(rowId);
                    JSONObject json = notification.getJson();
                    String shareMessage;
                    String shareSubject;
                    try {
                        String shareMessageFormat = context.getString(R.string.share_public_real_time_location_dialog_msg);
                        String shareSubjectFormat = context.getString(R.string.share_public_real_time_location_invitation_subject);
                        String duration = formatDuration(json.getString("duration"));

                        String sharedLinkUrl = null;
                        String token = json.getString("token");
                        sharedLinkUrl = context.getString(R.string.share_public_real_time_base_url).replace("|token|", token);
                        shareMessage = MessageFormat.format(shareMessageFormat, ownDevice.getName(), duration, sharedLinkUrl);
                        shareSubject = MessageFormat.format(shareSubjectFormat, ownDevice.getName());

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        activity.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_screen_choose)));
                        dialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Applies the same 600-second extension as showCancelRealTimeOptions. The countdown
            // picks up the saved value on its next tick after onSuccess.
            extendRealTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EventRepository eventStore = EventRepositoryFactory.create(context);
                    final Notification3 notification = eventStore.findById(rowId);
                    final JSONObject json = notification.getJson();
                    int startTime = 0;
                    int duration = 0;
                    String sid = null;

                    try {
                        startTime = json.getInt("start_time");
                        sid = json.getString("token");
                        duration = json.getInt("duration");
                        duration += 10 * 60;

                        json.put("duration", duration);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    RealTimeSync realTimeSync = ServiceFactory.create(context);

                    try {
                        realTimeSync.openPublic(startTime, duration, sid, new ResponseHandler() {

                            @Override
                            public void onFailure() {
                            }

                            @Override
                            public void onSuccess() {
                                notification.setJson(json);
                                eventStore.insert(notification);

                                EventDraft source = MessageRelay.nextSource();
                                source.setType("real-time-in-progress");
                                source.setEvent(notification);
                                source.clear();
                            }
                        });
                    } catch (Exception e) {
                        Logger.error(getClass().getName(), "Error extendind notification. " + e.getMessage());
                    }
                }
            });

            // On success the stored expiry becomes start_time, so the next countdown tick sees it
            // in the past and reopens this dialog.
            stopSharingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //stop work
                    final EventRepository eventStore = EventRepositoryFactory.create(context);
                    final Notification3 notification = eventStore.findById(rowId);
                    final JSONObject json = notification.getJson();
                    int startTime = 0;
                    String sid = null;

                    try {
                        startTime = json.getInt("start_time");
                        sid = json.getString("token");
                        json.put("duration", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    RealTimeSync realTimeSync = ServiceFactory.create(context);

                    try {
                        realTimeSync.openPublic(startTime, 0L, sid, new ResponseHandler() {

                            @Override
                            public void onFailure() {
                            }

                            @Override
                            public void onSuccess() {
                                notification.setJson(json);
                                notification.setStatus("i");
                                eventStore.insert(notification);

                                android.app.NotificationManager nNM = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                nNM.cancel(13);
                            }
                        });
                    } catch (Exception e) {
                        Logger.error(getClass().getName(), "Error canceling notification. " + e.getMessage());
                    }
                }
            });

            final Handler handler = new Handler();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    handler.removeCallbacksAndMessages(null);
                }
            });
            handler.post(new Runnable() {

                @Override
                public void run() {
                    EventRepository eventStore = EventRepositoryFactory.create(context);
                    Notification3 notification = eventStore.findById(rowId);
                    JSONObject json = notification.getJson();
                    int unixNow = ApiUtils.toUnixSeconds(Calendar.getInstance());
                    int expOptions = unixNow;
                    int startTime = 0;
                    int duration = 0;
                    try {
                        startTime = json.getInt("start_time");
                        duration = json.getInt("duration");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    long expTime = startTime + duration;
                    // Besides marking the session and cancelling notification 13, this path
                    // reopens the dialog. The reopened dialog calls findActiveRealTimeSession
                    // again and shows whichever half then applies.
                    if (unixNow > expTime) {
                        Notification3 transientRT = notification;
                        transientRT.setStatus("i");
                        eventStore.insert(transientRT);

                        ZmApplication.cancelNotification(13);
                        dialog.dismiss();
                        showGeneralRealTimeDialog();
                    } else {
                        // remainingTime is a long here because expTime is computed as a long. Each
                        // display part is cast back to int.
                        long remainingTime = expTime - expOptions;

                        // Update the remaining time text.
                        int hours = (int) (remainingTime / 3600);
                        int minutes = (int) ((remainingTime % 3600) / 60);
                        int seconds = (int) (remainingTime % 60);

                        String timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        realTimeExpiration.setText(timeStr);
                        handler.postDelayed(this, 1000);
                    }
                }
            });
        }

        // A transparent window background shows the layout's own shape instead of the dialog's
        // default window background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(viewGroup);
        dialog.show();
    }

    /**
     * Stores the device on Main first. When getLocationState() returns 11 and the current fragment
     * is a MapSliderFragment, that fragment selects the device and requests real time directly.
     * Otherwise the activity intent gets requestedRealTime set to true and a new MapSliderFragment
     * opens with TRUE as its second argument.
     */
    private void startRealTimeForDevice(Device friend) {
        ((Main) activity).setSelectedDevice(friend);
        if (application.getLocationState() == 11 && ((Main) context).getCurrentFragment() instanceof MapSliderFragment) {
            MapSliderFragment mf = (MapSliderFragment) ((Main) context).getCurrentFragment();
            mf.selectDevice(friend, true);
            mf.requestRealTime();
        } else {
            activity.getIntent().putExtra("requestedRealTime", true);
            ((Main) context).openFragment(new MapSliderFragment(), Boolean.TRUE);
        }
    }

    /**
     * Calls Main.onSecondaryAction before the request and onPrimaryAction in both callbacks,
     * posted through handler so that UI work runs on its thread. Start and duration go through
     * millisToSeconds and are compared elsewhere with Unix seconds. Example: 30 minutes is
     * 1,800,000 ms and becomes a duration of 1800. The token argument is null here, while extend
     * and stop pass the stored one.
     */
    private void sendRealTimeRequest(long minutes) {
        ((Main) activity).onSecondaryAction();

        final int startTimeInMillis = ApiUtils.millisToSeconds(Calendar.getInstance().getTimeInMillis());
        final int durationInMillis = ApiUtils.millisToSeconds(TimeUnit.MINUTES.toMillis(minutes));
        RealTimeSync realTimeSync = ServiceFactory.create(context);

        realTimeSync.openPublic(startTimeInMillis, durationInMillis, null, new ResponseHandler() {

            @Override
            public void onFailure() {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override public void run() {
                            ((Main) activity).onPrimaryAction();
                            Toast.makeText(context, R.string.signin_conn_error_title, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onSuccess() {
                // The response is read in the callback before posting, and the posted runnable
                // uses that final copy.
                final JSONObject response = getData();
                if (handler != null) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                ((Main) activity).onPrimaryAction();
                                // The new session is stored as a Notification3 of type
                                // realTimeInProgress with status "a", and JSON holding start_time,
                                // duration and the server's token. insertOrRefresh with true
                                // returns the row id, which findById then reads back for the
                                // relay.
                                Notification3 notification = new Notification3();
                                notification.setEventType("realTimeInProgress");
                                notification.setStatus("a");

                                try {
                                    JSONObject json = notification.getJson();
                                    json.put("start_time", startTimeInMillis);
                                    json.put("duration", durationInMillis);
                                    json.put("token", response.getString("token"));
                                    notification.setJson(json);

                                    EventRepository repository = EventRepositoryFactory.create(ZmApplication.appContext);
                                    long insertId = repository.insertOrRefresh(notification, true);

                                    EventDraft source = MessageRelay.nextSource();
                                    source.setType("real-time-in-progress");
                                    source.setEvent(repository.findById(insertId));
                                    source.clear();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs after the store step even when that step's JSONException
                                // was caught. A NullPointerException anywhere in this runnable,
                                // such as a null response, is printed and swallowed.
                                shareRealTimeLink(response);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the token and duration from the server response, not the stored row, so the response
     * must carry duration as whole seconds for formatDuration.
     */
    private void shareRealTimeLink(JSONObject response) {
        String shareMessage;
        String shareSubject;
        try {
            String shareMessageFormat = context.getString(R.string.share_public_real_time_location_dialog_msg);
            String shareSubjectFormat = context.getString(R.string.share_public_real_time_location_invitation_subject);

            String sharedLinkUrl = null;
            String token = response.getString("token");
            sharedLinkUrl = context.getString(R.string.share_public_real_time_base_url).replace("|token|", token);

            String duration = formatDuration(response.getString("duration"));

            shareMessage = MessageFormat.format(shareMessageFormat, ownDevice.getName(), duration, sharedLinkUrl);
            shareSubject = MessageFormat.format(shareSubjectFormat, ownDevice.getName());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            activity.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_screen_choose)));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point for a full rebuild, used by refresh and loadPanicContacts.
     */
    public void refreshMenu() {
        rebuildMenu();
    }

    /**
     * Sets the switch on the type-14 row to true through the adapter, without a rebuild.
     */
    public void refreshAppFeaturesRow() {
        menuAdapter.setSwitchState(14, true);
    }

    /**
     * Passes showRedCircle to the adapter's switch state for the type-13 places row, without a
     * rebuild.
     */
    public void refreshPlacesRow(boolean showRedCircle) {
        menuAdapter.setSwitchState(13, showRedCircle);
    }
}
