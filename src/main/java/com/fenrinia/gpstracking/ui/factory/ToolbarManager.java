package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.AgendaFragment;
import com.fenrinia.gpstracking.ui.FamilyPermissionFragment;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.SupportFaq;
import com.fenrinia.gpstracking.ui.widgets.WidgetDialogPanic;

/**
 * Sets up the activity's toolbar for one of four modes and controls the menu items' visibility and
 * click handlers.
 */
public final class ToolbarManager {

    /**
     * The activity.
     */
    private ZmActivity activity;

    /**
     * The context.
     */
    Context context;

    /**
     * The drawler layout.
     */
    private DrawerLayout drawerLayout;

    /**
     * The drawer toggle.
     */
    private SidebarMenu drawerToggle;

    /**
     * The mode.
     */
    private int toolbarMode = 0; // 0 normal, 1 back, 2 search, 3 title only...

    /**
     * To hide main menu items.
     */
    private Boolean hideMenuItems = false;

    private ActionBar actionBar;

    private View customView;

    /**
     * The session.
     */
    private Device session;

    /**
     * The app.
     */
    private ZmApplication app;

    /**
     * The Support Item in Menu
     */
    private MenuItem supportItem;

    /**
     * Creates the toolbar manager.
     *
     * @param activity          the activity
     * @param context           the context
     * @param toolbarMode        the mode
     */
    public ToolbarManager(ZmActivity activity, Context context, int toolbarMode) {
        // With a null context nothing is initialised. Later calls that reach session, app or
        // customView will then fail.
        if (context == null)
            return;

        this.activity = activity;

        this.context = context;
        this.toolbarMode = toolbarMode; // 0 normal, 1 back, 2 search, 3 title only...

        // The activity layout must contain R.id.toolbar. If no support action bar results, only
        // activity, context and mode are set.
        Toolbar toolbar = (Toolbar) this.activity.findViewById(R.id.toolbar);
        this.activity.setSupportActionBar(toolbar);
        this.actionBar = this.activity.getSupportActionBar();

        if (actionBar != null) {
            this.app = ((ZmApplication) this.context.getApplicationContext());
            this.session = DeviceManager.getInstance(this.context)
                    .getDevice();

            // Only mode 0 creates the drawer toggle. In every other mode getDrawerToggle() returns
            // null. Any mode other than 0..3 leaves customView null.
            if (this.toolbarMode == 0) { // main
                this.actionBar.setCustomView(R.layout.actionbar_main);
                this.actionBar.setDisplayShowCustomEnabled(true);
                this.customView = this.actionBar.getCustomView();
                this.actionBar.setDisplayHomeAsUpEnabled(true);
                this.actionBar.setDisplayShowTitleEnabled(false);
                if (this.context != null) {
                    drawerLayout = (DrawerLayout) this.activity
                            .findViewById(R.id.drawer_layout);
                    // Requires R.id.drawer_layout in the activity layout.
                    drawerToggle = new SidebarMenu(this.context,this.activity, drawerLayout);

                }
            } else if (this.toolbarMode == 1) { // back

                this.actionBar.setCustomView(R.layout.actionbar_back);
                this.actionBar.setDisplayShowCustomEnabled(true);
                this.customView = this.actionBar.getCustomView();
                this.actionBar.setDisplayHomeAsUpEnabled(true);
                this.actionBar.setDisplayShowTitleEnabled(false);

            } else if (this.toolbarMode == 2) { // search

                LayoutInflater li = LayoutInflater.from(this.activity);
                // Inflated with no parent, so the root's XML layout attributes are dropped. The
                // fresh ActionBar.LayoutParams apply instead.
                View searchbarView = li.inflate(R.layout.actionbar_search, null);
                ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                this.actionBar.setCustomView(searchbarView, params);
                this.actionBar.setDisplayShowCustomEnabled(true);
                this.customView = this.actionBar.getCustomView();
                this.actionBar.setDisplayHomeAsUpEnabled(true);
                this.actionBar.setDisplayShowTitleEnabled(false);

            } else if (this.toolbarMode == 3) { // title

                this.actionBar.setCustomView(R.layout.actionbar_title_only);
                this.actionBar.setDisplayShowCustomEnabled(true);
                this.customView = this.actionBar.getCustomView();
            }

        }
    }

    /**
     * Button events.
     * 
     * panicListener opens the panic dialog.
     */
    public MenuItem.OnMenuItemClickListener panicListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            //open
            Intent i = new Intent(activity, WidgetDialogPanic.class);
            // Clicks reach the dialog activity through these flags. The listener always reports
            // the click as handled.
            i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activity.startActivity(i);

            return true;
        }
    };


    /**
     * Devices whose type is "w" (case-insensitive) get a notice dialog instead. Otherwise the
     * activity must be a Main, or the cast fails.
     */
    private MenuItem.OnMenuItemClickListener agendaListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Device device = app.getOwnDevice();
            if (device != null && device.getType() != null && device.getType().equalsIgnoreCase("w")) {

                androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(context);

                dlg.setMessage(context.getString(R.string.feature_waiting_approval_from_parent));

                dlg.setPositiveButton(context.getString(android.R.string.ok),
                        new DismissClickListener(ToolbarManager.this));
                dlg.create().show();
            } else {
                    ((Main) activity).openFragmentWithExtras(new AgendaFragment(),
                            false, null);
            }
            return true;
        }
    };

    /**
     * Same "w" check and Main requirement as the agenda listener.
     */
    private MenuItem.OnMenuItemClickListener familyListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Device device = app.getOwnDevice();
            if (device != null && device.getType() != null && device.getType().equalsIgnoreCase("w")) {
                androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(context);
                dlg.setMessage(context.getString(R.string.feature_waiting_approval_from_parent));
                dlg.setPositiveButton(context.getString(android.R.string.ok), new DismissClickListener(ToolbarManager.this));
                dlg.create().show();
            } else {
                ((Main) activity).openFragment(new FamilyPermissionFragment(), false);
            }
            return true;
        }
    };

    /**
     * Update menu.
     * @param menu the new menu
     */
    public void updateMenu(Menu menu) {
        // The session is re-read on every call. It must be non-null, because the agenda, family
        // and support checks call isAdminOrParent on it.
        this.session = DeviceManager.getInstance(context).getDevice();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // When hiding is set, every item is hidden and none gets a listener or tint.
            if (this.hideMenuItems) {
                item.setVisible(false);
            } else {
                Drawable drawable = item.getIcon();
                if (drawable != null) {
                    // mutate() keeps the tint on this item's drawable instead of on every user of
                    // the shared drawable state.
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(context, R.color.base_color_icons),
                            PorterDuff.Mode.SRC_ATOP);
                }

                // The checks below are independent ifs, so one item could match several ids.
                if (item.getItemId() == R.id.support) {
                    bindSupportItem(item);
                }

                if (item.getItemId() == R.id.panic) {
                    item.setOnMenuItemClickListener(this.panicListener);

                    // Needs customView to contain tvTitle. It is null when the constructor
                    // returned early.
                    if (Logger.enabled) {
                        customView.findViewById(R.id.tvTitle)
                                .setOnLongClickListener(new DebugLongClickListener(ToolbarManager.this));
                    }
                } if (item.getItemId() == R.id.agenda) {
                    // Hide agenda in case session is less than 3rd session
                    if (this.session.isAdminOrParent() && (app.getSessionCounter() > 3)) {
                        // Shown only for an admin or parent from the fourth session onward.
                        // Otherwise the visibility from the menu XML stays.
                        item.setVisible(true);
                        item.setOnMenuItemClickListener(this.agendaListener);
                    }
                } if (item.getItemId() == R.id.familyPermissions) {
                    // Show family permissions only when the session is not an admin or parent
                    if (!this.session.isAdminOrParent()) {
                        // Shown only when the session is neither admin nor parent.
                        item.setVisible(true);
                        item.setOnMenuItemClickListener(this.familyListener);
                    }
                }
            }

        }
    }

    /**
     * Toggle "Support" visibility, so that it is visible only in first three sessions
     */
    public void refreshSupportItem() {
        // we are passing "null" so that it uses the pre-defined support menu item
        bindSupportItem(null);
    }

    /**
     * Visible only for an admin or parent within the first three sessions. With a null item, it
     * acts on the item remembered from the last non-null call.
     */
    private void bindSupportItem(MenuItem item) {

        if (!this.session.isAdminOrParent() || (app.getSessionCounter() > 3)) {
            if (item != null) {
                item.setVisible(false);
            } else if (supportItem != null) {
                supportItem.setVisible(false);
            }
        } else {

            if (item != null) {
                // saving the item
                supportItem = item;
            }

            if (supportItem != null) {
                supportItem.setVisible(true);
                supportItem
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(
                                    MenuItem arg0) {

                                // go to support page:
                                Intent i = new Intent(
                                        context, SupportFaq.class);

                                context.startActivity(i);

                                return true;
                            }

                        });
            }
        }
    }

    /**
     * Gets the drawer toggle.
     * 
     * @return the drawer toggle
     */
    public SidebarMenu getDrawerToggle() {
        // Non-null only in mode 0 with a context.
        return this.drawerToggle;
    }

    public SidebarMenu getDrawer() {
        return getDrawerToggle();
    }

    public SidebarMenu getMenu() {
        return getDrawerToggle();
    }

    public SidebarMenu getDevicesController() {
        return getDrawerToggle();
    }

    public SidebarMenu getDevicesSection() {
        return getDrawerToggle();
    }

    /**
     * The toolbar's parts (title bar, tabs, menu) are all refreshed through this manager, so their
     * accessors hand it back.
     */
    public ToolbarManager getToolbar() {
        return this;
    }

    public ToolbarManager getToolbarController() {
        return this;
    }

    public ToolbarManager getDataHelper() {
        return this;
    }

    public ToolbarManager getTitleBar() {
        return this;
    }

    public ToolbarManager getTabs() {
        return this;
    }

    public ToolbarManager getCurrent() {
        return this;
    }

    public ActionBar getElevationHelper() {
        return this.actionBar;
    }

    public ActionBar getAppBar() {
        return this.actionBar;
    }

    /** Re-reads the options menu and rebuilds the drawer. */
    public void refresh() {
        this.activity.invalidateOptionsMenu();
        if (this.drawerToggle != null) {
            this.drawerToggle.refreshMenu();
        }
    }

    /** Back to the main toolbar: the menu items shown again. */
    public void reset() {
        this.hideMenuItems = false;
        refresh();
    }

    /** Posted by screens whose data changed (new messages) to refresh the toolbar and drawer. */
    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            refresh();
        }
    };

    /** The readings were loaded: the drawer's devices are shown again with them. */
    public void onReadingsReady() {
        refresh();
    }

    public void setElevation(float elevation) {
        this.actionBar.setElevation(elevation);
    }

    public void setupMenu(Menu menu) {
        updateMenu(menu);
    }

    /**
     * Loads the resource with the given id.
     * 
     * @param newColor
     *            the resource id
     */
    public void loadColor(int newColor) {

        if (ContextCompat.getDrawable(this.context, newColor) == null) {
        }
    }

    /**
     * Sets the title.
     * 
     * @param titleId
     *            the new title id
     */
    public void setTitle(int titleId) {
        if (this.context == null)
            return;
        String newTitle;
        newTitle = this.context.getString(titleId);
        if (newTitle == null)
            return;
        setTitleText(newTitle);

    }

    /**
     * Sets the title.
     * 
     * @param titleText
     *            the new title
     */
    public void setTitleText(String titleText) {

        // A null title falls back to the application label.
        if (titleText == null) {
            int stringId = this.context.getApplicationInfo().labelRes;
            titleText = this.context.getString(stringId);
        }
        // Requires customView. The method returns silently when the layout has no tvTitle.
        TextView title = (TextView) this.customView.findViewById(R.id.tvTitle);
        if (title == null)
            return;
        title.setText(titleText);
    }

    /**
     * Sets the subtitle.
     */
    public void setSubtitle() {
        if (this.context == null)
            return;
        String newTitle = this.context.getString(R.string.select_contacts_sms);
        if (newTitle == null)
            return;
        if (newTitle == null) {
            int stringId = this.context.getApplicationInfo().labelRes;
            newTitle = this.context.getString(stringId);
        }
        showSubtitle(newTitle);
    }

    /**
     * Shows the given subtitle, e.g. who is typing. It is shown only if the current custom view
     * has tvSubTitle.
     */
    public void showSubtitle(String subtitle) {
        TextView tvSubtitle = (TextView) this.customView
                .findViewById(R.id.tvSubTitle);
        if (tvSubtitle != null) {
            tvSubtitle.setVisibility(View.VISIBLE);
            tvSubtitle.setText(subtitle);
        }
    }

    public void hideSubtitle() {
        showTitleOnly();
    }

    public void resetTitle() {
        showTitleOnly();
    }

    /**
     * Show title only.
     */
    public void showTitleOnly() {
        TextView tvSubtitle = (TextView) this.customView
                .findViewById(R.id.tvTitle);
        if (tvSubtitle != null) {
            tvSubtitle.setVisibility(View.VISIBLE);
        }
        tvSubtitle = (TextView) this.customView.findViewById(R.id.tvSubTitle);
        if (tvSubtitle != null) {
            // GONE rather than INVISIBLE, so the title can take the subtitle's space.
            tvSubtitle.setVisibility(View.GONE);
        }
    }

    /**
     * Gets the action bar.
     * 
     * @return the action bar
     */
    public ActionBar getActionBar() {
        return this.actionBar;
    }

    /**
     * Hide menu items.
     * 
     * @param hide
     *            the hide
     */
    public void setHideMenuItems(Boolean hide) {
        this.hideMenuItems = hide;
    }

}
