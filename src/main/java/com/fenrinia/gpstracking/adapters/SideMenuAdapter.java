/*
 * Feeds a RecyclerView side menu from a list of MenuItem2 rows, choosing each row's layout from
 * the item's order value: 1 is a category header, 3 a device row, 4 a picture row with a
 * location-sharing switch and countdown, and anything else a plain item row. Three collapsible
 * categories hang under header rows with item ids 101, 102 and 103; the add methods insert rows
 * just below a header, and the reset methods remove fixed item ids, clear that header's expansion
 * flag and its insert counter. Turning the picture row's switch off opens a dialog whose radio
 * group writes the chosen pause length into selectedStopSeconds, which the dialog's OK handler
 * then passes to the pause call. deviceStore is assigned only by a row click or by binding a
 * picture row, and resetDevicesCategory reads it, so one of those must happen first.
 */
package com.fenrinia.gpstracking.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.cards.holders.PauseResumeCard;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.ProfileScreen;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public final class SideMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private List<MenuItem2> items;
    private LayoutInflater inflater;
    private ZmApplication app;
    /**
     * Maps an item id to a color resource used to tint the icon of unselected item rows; while it
     * is null or lacks the id, the default item color is used.
     */
    private HashMap<Integer, Integer> itemColorMap;
    private int maxItems = 10;
    private int pendingCount = 0;
    /**
     * Compared with the clicked row's adapter position to tell ProfileScreen whether the opened
     * profile is this device's own.
     */
    private int selectedDevicePosition;
    /**
     * Re-fetched from DeviceManager on every row click and picture-row bind, so it and currentUser
     * hold whatever the store returned last.
     */
    private Store deviceStore;
    private Device currentUser;
    /**
     * Adapter positions of the rows with item ids 14 and 15, recorded when those rows are bound;
     * setSwitchState relies on them, so those rows must have been bound at least once.
     */
    private int firstSwitchPosition;
    private int secondSwitchPosition;
    /**
     * How many rows have been inserted under each header so far; the next insert goes after them,
     * so rows keep the order they were added in.
     */
    private int addedCountFirst;
    private int addedCountSecond;
    private int addedCountThird;

    /**
     * Expansion flags for headers 101, 102 and 103; binding shows an up arrow when true and a down
     * arrow when false, so callers change a flag and then redraw the header with refreshItemAt.
     */
    public boolean firstExpanded;
    public boolean secondExpanded;
    public boolean thirdExpanded;

    /**
     * The list is kept by reference, so the insert and remove methods below change the caller's
     * list as well; the application must be a ZmApplication or the cast throws.
     */
    public SideMenuAdapter(Activity activity, List<MenuItem2> items) {
        this.firstExpanded = true;
        this.secondExpanded = true;
        this.thirdExpanded = true;

        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(this.activity);
        this.app = (ZmApplication) activity.getApplication();

    }

    /**
     * Row for view type 3; clicking it opens the device's profile unless the signed-in user is
     * still pending.
     */
    public final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView countdown;
        ImageView icon;
        SwitchCompat toggleSwitch;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.name = (TextView) itemView.findViewById(R.id.rowText);
            this.countdown = (TextView) itemView.findViewById(R.id.rowCountdown);
            this.icon = (ImageView) itemView.findViewById(R.id.rowIcon);
            this.toggleSwitch = (SwitchCompat) itemView.findViewById(R.id.rowSwitch);
        }

        @Override
        public void onClick(View view) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_devicesListAvatar");
            // The row's item must carry a device; a null device id makes the click do nothing.
            String deviceId = items.get(getAdapterPosition()).getDevice().getDeviceId();

            // The store and current user are read fresh on each click so the pending check uses
            // the latest user type.
            deviceStore = DeviceManager.getStore(activity);
            currentUser = deviceStore.getDevice();
            String userType = currentUser.getUserType();
            if (deviceId != null) {
                // a pending device (user type w) may not open the profile screen
                if (userType == null || !userType.equalsIgnoreCase ("w")) {
                    // True only when the clicked row sits at selectedDevicePosition.
                    boolean isThisDeviceInfo = (getAdapterPosition() == selectedDevicePosition) ? true : false;
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putInt("selectedTab", 0);
                    bundle.putBoolean("isThisDeviceInfo", isThisDeviceInfo);
                    // ProfileScreen takes its arguments through a static field, so it has to be
                    // set before the fragment is opened.
                    ProfileScreen.arguments = bundle;
                    ((Main) activity).openFragment(new ProfileScreen(), true);
                }
                else {
                    // Pending users get an OK-only dialog instead of the profile screen.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(activity.getString(R.string.feature_waiting_approval_from_parent));
                    alertDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Header row; the item's own click listener is attached during binding.
     */
    public final class SubheaderViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        View divider;
        ImageView toggleIcon;
        RelativeLayout categoryInfo;

        public SubheaderViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(false);
            this.title = (TextView) itemView.findViewById(R.id.rowText);
            this.divider = itemView.findViewById(R.id.rowDivider);
            this.toggleIcon = (ImageView) itemView.findViewById(R.id.ivToogle);
            this.categoryInfo = (RelativeLayout) itemView.findViewById(R.id.rlCategoryInfo);
        }

    }

    /**
     * Row for view type 4; its click follows the same profile-or-pending-dialog path as the device
     * row.
     */
    public final class PictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView familyCode;
        ImageView picture;
        SwitchCompat disableSwitch;
        TextView countdown;

        public PictureViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            name = (TextView) itemView.findViewById(R.id.tvName);
            familyCode = (TextView) itemView.findViewById(R.id.tvFamilyCode);
            picture = (ImageView) itemView.findViewById(R.id.ivPicture);
            disableSwitch = (SwitchCompat) itemView.findViewById(R.id.sDisableSwitch);
            countdown   = (TextView) itemView.findViewById(R.id.tvCountDown);
        }

        @Override
        public void onClick(View view) {
            AnalyticsTracker.logEvent("clk", "slidingMenu_devicesListAvatar");

            String deviceId = items.get(getAdapterPosition()).getDevice().getDeviceId();

            deviceStore = DeviceManager.getStore(activity);
            currentUser = deviceStore.getDevice();
            String userType = currentUser.getUserType();
            if (deviceId != null) {

                // a pending device (user type w) may not open the profile screen
                if (userType == null || !userType.equalsIgnoreCase ("w")) {
                    boolean isThisDeviceInfo = (getAdapterPosition() == selectedDevicePosition) ? true : false;
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putInt("selectedTab", 0);
                    bundle.putBoolean("isThisDeviceInfo", isThisDeviceInfo);
                    ProfileScreen.arguments = bundle;
                    ((Main) activity).openFragment(new ProfileScreen(), true);
                }
                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(activity.getString(R.string.feature_waiting_approval_from_parent));
                    alertDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Plain row for every other view type; it has no listener of its own and gets the item's click
     * and check listeners during binding.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView icon;
        SwitchCompat toggleSwitch;
        TextView counter;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.rowText);
            this.icon = (ImageView) itemView.findViewById(R.id.rowIcon);
            this.toggleSwitch = (SwitchCompat) itemView.findViewById(R.id.rowSwitch);
            this.counter = (TextView) itemView.findViewById(R.id.rowCounter);
        }

    }

    // view types: 0 item, 1 subheader, 3 device, 4 picture
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1, 3 or 4 gets the plain item row layout.
        RecyclerView.ViewHolder viewHolder;
        View view;

        if (viewType == 1) {
            view = inflater.inflate(R.layout.menu_subheader_row, parent, false);
            viewHolder = new SubheaderViewHolder(view);
        }
        else if (viewType == 3) {
            view = inflater.inflate(R.layout.menu_device_row, parent, false);
            viewHolder = new DeviceViewHolder(view);
        }
        else if (viewType == 4) {
            view = inflater.inflate(R.layout.menu_picture_row, parent, false);
            viewHolder = new PictureViewHolder(view);
        }
        else {
            view = inflater.inflate(R.layout.menu_item_row, parent, false);
            viewHolder = new ItemViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding branches on the same order value that picked the layout in onCreateViewHolder.
        int type = getItemViewType(position);
        switch (type) {
            case 1:
                SubheaderViewHolder header = (SubheaderViewHolder) holder;
                MenuItem2 headerItem = items.get(position);
                // A titled header shows its category block with no divider margin; an untitled one
                // hides the block and uses an 8dp bottom margin, acting as a spacer.
                if (headerItem.getTitle() != null) {
                    RelativeLayout.LayoutParams divParams =
                            (RelativeLayout.LayoutParams) header.divider.getLayoutParams();
                    divParams.bottomMargin = AppUtils.dpToPx(0, activity);
                    header.divider.setLayoutParams(divParams);
                    header.categoryInfo.setVisibility(View.VISIBLE);
                    header.title.setText(headerItem.getTitle());
                } else {
                    RelativeLayout.LayoutParams divParams =
                            (RelativeLayout.LayoutParams) header.divider.getLayoutParams();
                    divParams.bottomMargin = AppUtils.dpToPx(8, activity);
                    header.divider.setLayoutParams(divParams);
                    header.categoryInfo.setVisibility(View.GONE);
                }
                header.toggleIcon.setColorFilter(ContextCompat.getColor(activity, R.color.grey_subheader_categories));
                // Each header id is paired with its own expansion flag; headers with other ids
                // keep whatever arrow image the layout or a recycled view had.
                if(headerItem.getItemId() == 101) {
                    if (firstExpanded) {
                        header.toggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_black_18dp);
                    }
                    else {
                        header.toggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_18dp);
                    }
                }
                else if(headerItem.getItemId() == 102) {
                    if (secondExpanded) {
                        header.toggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_black_18dp);
                    }
                    else {
                        header.toggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_18dp);
                    }
                }
                else if(headerItem.getItemId() == 103) {
                    if (thirdExpanded) {
                        header.toggleIcon.setImageResource(R.drawable.ic_arrow_drop_up_black_18dp);
                    }
                    else {
                        header.toggleIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_18dp);
                    }
                }
                // Expanding or collapsing is left entirely to the item's listener; this adapter
                // only reflects the flags.
                header.itemView.setOnClickListener(headerItem.getClickListener());
                break;
            case 3:
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                MenuItem2 item = items.get(position);
                // The row matching the app's current location state is drawn in the primary color,
                // e.g. a state equal to this item's id highlights it.
                if (item.getItemId() == app.getLocationState()) {
                    deviceViewHolder.name.setTextColor(ContextCompat.getColor(activity, R.color.base_color_primary));
                } else {
                    deviceViewHolder.name.setTextColor(ContextCompat.getColor(activity, R.color.grey_subheader_items));
                }
                deviceViewHolder.name.setText(item.getTitle());
                deviceViewHolder.icon.setImageDrawable(item.getIcon());
                break;
            case 0:
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                MenuItem2 child = items.get(position);
                int itemId = child.getItemId();
                // Icon tint for unselected rows comes from itemColorMap when it has the id,
                // otherwise the default item color.
                int itemColor = R.color.menu_sidebar_default_item_color;
                if (itemColorMap != null && itemColorMap.containsKey(itemId)) {
                    itemColor = itemColorMap.get(itemId);
                }
                int iconColor = R.color.base_color_primary;
                // The selected row keeps the primary icon tint and the selected text color; every
                // other row uses the default text color and the looked-up icon tint.
                if (itemId == app.getLocationState()) {
                    itemViewHolder.name.setTextColor(ContextCompat.getColor(activity,
                            R.color.menu_sidebar_default_selected_item_color));
                } else {
                    itemViewHolder.name.setTextColor(ContextCompat.getColor(activity,
                            R.color.menu_sidebar_default_item_color));
                    iconColor = itemColor;
                }

                itemViewHolder.name.setText(child.getTitle());
                if (child.getIcon() != null) {
                    Drawable icon = child.getIcon();
                    // mutate() gives this drawable its own state, so the color filter does not
                    // spread to other drawables loaded from the same resource.
                    icon.mutate();
                    icon.setColorFilter(ContextCompat.getColor(activity, iconColor), PorterDuff.Mode.MULTIPLY);
                    itemViewHolder.icon.setImageDrawable(icon);
                    itemViewHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.icon.setVisibility(View.GONE);
                }
                itemViewHolder.itemView.setOnClickListener(child.getClickListener());
                // Set listeners
                if (itemId == 14) {
                    firstSwitchPosition = position;
                    itemViewHolder.toggleSwitch.setChecked(child.isSelected());
                    itemViewHolder.toggleSwitch.setOnCheckedChangeListener(child.getCheckListener());
                    itemViewHolder.toggleSwitch.setVisibility(View.VISIBLE);
                } else if (itemId == 15) {
                    secondSwitchPosition = position;
                    itemViewHolder.toggleSwitch.setChecked(child.isSelected());
                    itemViewHolder.toggleSwitch.setOnCheckedChangeListener(child.getCheckListener());
                    itemViewHolder.toggleSwitch.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.toggleSwitch.setVisibility(View.GONE);
                }
                // Only item id 17 shows a counter, filled with the record store's unread count; a
                // count of zero hides it.
                if (itemId == 17) {
                    int messageCount = RecordStoreFactory.create(activity).getUnreadCount();
                    if (messageCount > 0) {
                        itemViewHolder.counter.setVisibility(View.VISIBLE);
                        itemViewHolder.counter.setText(String.valueOf(messageCount));
                    } else {
                        itemViewHolder.counter.setVisibility(View.GONE);
                    }
                } else {
                    itemViewHolder.counter.setVisibility(View.GONE);
                }
                break;
            case 4:
                PictureViewHolder pictureViewHolder = (PictureViewHolder) holder;
                MenuItem2 pictureItem = items.get(position);
                pictureViewHolder.name.setText(pictureItem.getDevice().getName());
                // The family code line is the label, a colon and the code AppUtils.buildCode
                // builds from the stored accountId setting.
                String familyCode = activity.getString(R.string.preferences_family_code)
                        + ": "
                        + AppUtils.buildCode(SettingsStoreFactory.create(activity).getCfgProperty("accountId"));
                pictureViewHolder.familyCode.setText(familyCode);
                pictureViewHolder.picture.setImageDrawable(pictureItem.getIcon());
                // check if the current (logged-in) device is admin/parent
                // if the device is NOT admin/parent we are hiding this button
                deviceStore = DeviceManager.getStore(activity);
                currentUser = deviceStore.getDevice();
                if (currentUser.isAdminOrParent()) {
                    pictureViewHolder.disableSwitch.setVisibility(View.VISIBLE);
                }
                else {
                    pictureViewHolder.disableSwitch.setVisibility(View.GONE);
                }

                // show the count down timer
                String stopSharingLocation = SettingsStoreFactory.create(activity)
                        .getCfgProperty("stopSharingLocation");
                // A positive stopSharingLocation means sharing is paused until that time in
                // seconds; a non-numeric value makes Integer.valueOf throw.
                if (stopSharingLocation != null && Integer.valueOf(stopSharingLocation) > 0) {
                    // While paused the switch is off and the countdown is shown.
                    pictureViewHolder.disableSwitch.setChecked(false);
                    pictureViewHolder.countdown.setVisibility(View.VISIBLE);

                    int untilSeconds    = Integer.valueOf (stopSharingLocation);
                    TextView tvCountDown = pictureViewHolder.countdown;
                    SwitchCompat disableSwitch = pictureViewHolder.disableSwitch;
                    // One timer is shared by the adapter, so any earlier one is cancelled before a
                    // new one starts; each rebind restarts it from the fresh remaining time.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    if (tvCountDown != null) {
                        Calendar current    = Calendar.getInstance();
                        long untilMillisTimestamp = ApiUtils.secondsToMillis(untilSeconds);
                        // Remaining time is the pause end converted to milliseconds minus now; if
                        // the end has already passed, the countdown is hidden, no timer runs and
                        // the switch stays off.
                        long millis         = untilMillisTimestamp - current.getTimeInMillis();
                        if (millis <= 0) {
                            tvCountDown.setVisibility (View.INVISIBLE);
                        }
                        else {
                            // Ticks once per second for the remaining milliseconds.
                            countDownTimer = new CountDownTimer(millis, 1000L) {

                                // The shown seconds are counted down by this field on each tick
                                // rather than taken from millisUntilFinished.
                                private int secs = ApiUtils.millisToSeconds(millis);

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    secs--;

                                    // Splits secs into days, hours, minutes and seconds, e.g.
                                    // 90061 gives 1 day, 1 hour, 1 minute and 1 second, shown as
                                    // 01:01:01 because days are left out of the text.
                                    int days = (secs / (60 * 60 * 24));
                                    int secsLeftDays = secs - (days * (60 * 60 * 24));
                                    int hours = secsLeftDays / (60 * 60);
                                    int secsLeftHours = secsLeftDays - (hours * 60 * 60);
                                    int mins = secsLeftHours / 60;
                                    secsLeftHours = secsLeftHours % 60;

                                    String hoursText = AppUtils.formatTwoDigits(hours);
                                    String minText = AppUtils.formatTwoDigits(mins);
                                    String secText = AppUtils.formatTwoDigits(secsLeftHours);

                                    String formattedTime = hoursText + ":" + minText + ":" + secText;
                                    tvCountDown.setText(formattedTime);
                                }

                                @Override
                                public void onFinish() {
                                    // Turning the switch on here is not a press, so switchListener
                                    // takes no action and no resume call is made from this point.
                                    disableSwitch.setChecked(true);
                                }
                            };
                            countDownTimer.start();
                        }
                    }
                }
                else {
                    // Not paused: switch on and countdown hidden.
                    pictureViewHolder.disableSwitch.setChecked(true);
                    pictureViewHolder.countdown.setVisibility (View.INVISIBLE);
                }

                // OnCheckListener
                pictureViewHolder.disableSwitch.setOnCheckedChangeListener (switchListener);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's order value, not its item id.
        int type = items.get(position).getOrder();
        return type;
    }

    /**
     * Ids 14 and 15 update the item at the position recorded during binding; any other id changes
     * no item but still triggers a full redraw, and an empty list does nothing.
     */
    public void setSwitchState(int switchItemId, boolean state) {
        if (items.size() > 0) {
            if (switchItemId == 14) {
                items.get(firstSwitchPosition).setSelected(state);
            } else if (switchItemId == 15) {
                items.get(secondSwitchPosition).setSelected(state);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Shared by every picture-row bind so the previous countdown can be cancelled.
     */
    CountDownTimer countDownTimer;

    /**
     * Acts only on presses, so the setChecked calls made during binding, by the timer and by the
     * dialog's cancel paths do not resume or pause sharing.
     */
    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            if(buttonView.isPressed()) {
                // Switching on resumes sharing at once and redraws every row so the picture row
                // rebinds to the new state.
                if (isChecked) {
                    // Turning the switch on resumes sharing and rebinds the rows.
                    ((ZmApplication) activity.getApplication()).getDataAcquirer().resumeLocationSharing();
                    SideMenuAdapter.this.notifyDataSetChanged();
                }
                else {
                    // Switching off only asks first; sharing pauses when the dialog's OK button is
                    // pressed.
                    AlertDialog dialog = createStopDialog(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            ((ZmApplication) activity.getApplication()).getDataAcquirer().pauseLocationSharing(selectedStopSeconds);
                            PauseResumeCard.sendPause  (activity, selectedStopSeconds);
                            SettingsStoreFactory.create(activity).setCfgProperty("pauseLocationSharingFlag", "y");
                            // resume location sharing
                            ZmApplication.setResumeTask(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.log("threads", "setResumeLocationSharingHandler");
                                    PauseResumeCard.sendResume (activity);
                                }
                            });

                            // Redraw so the picture row rebinds and shows its countdown.
                            SideMenuAdapter.this.notifyDataSetChanged();
                        }

                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel puts the switch back on, as sharing was never paused.
                            buttonView.setChecked(true);
                        }
                    });

                    // Dismissing with back or an outside tap also puts the switch back on.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            buttonView.setChecked(true);
                        }
                    });

                    dialog.show();
                }
            }
        }
    };

    /**
     * Filled in by createStopDialog; until then radioGroupListener returns early.
     */
    RadioButton oneHourButton, threeHoursButton, sixHoursButton, twelveHoursButton;

    /**
     * Pause length in seconds; createStopDialog checks the one-hour button, so it holds 3600
     * unless another choice is made.
     */
    private int selectedStopSeconds;

    /**
     * Maps the checked button to seconds: 1 hour is 3600, 3 hours 10800, 6 hours 21600, 12 hours
     * 43200; clearCheck reports an id that matches none, which leaves the value as it was.
     */
    private RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (oneHourButton == null) return;
            if (threeHoursButton == null) return;
            if (sixHoursButton == null) return;
            if (twelveHoursButton == null) return;

            if (oneHourButton.getId() == checkedId) {
                selectedStopSeconds = 60 * 60;
            }
            else if (threeHoursButton.getId() == checkedId) {
                selectedStopSeconds = 60 * 60 * 3;
            }
            else if (sixHoursButton.getId() == checkedId) {
                selectedStopSeconds = 60 * 60 * 6;
            }
            else if (twelveHoursButton.getId() == checkedId) {
                selectedStopSeconds = 60 * 60 * 12;
            }
        }
    };

    /**
     * The radio listener is attached before clearCheck and check, so checking the one-hour button
     * already stores 3600 even if the user never touches the group.
     */
    public AlertDialog createStopDialog(DialogInterface.OnClickListener okClickListener,
                                 DialogInterface.OnClickListener cancelClickListener) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.your_location_sharing));

        // Each call inflates a fresh view and points the four button fields at its buttons, so the
        // listener always reads the latest dialog.
        final View stopDialogContent = inflater.inflate(R.layout.dialog_stop_monitoring, null, false);
        alertDialog.setView(stopDialogContent);

        oneHourButton       = (RadioButton) stopDialogContent.findViewById(R.id.stopOneHour);
        threeHoursButton    = (RadioButton) stopDialogContent.findViewById(R.id.stopThreeHours);
        sixHoursButton      = (RadioButton) stopDialogContent.findViewById(R.id.stopSixHours);
        twelveHoursButton   = (RadioButton) stopDialogContent.findViewById(R.id.stopTwelveHours);

        final String hour   = activity.getString(R.string.hour);
        final String hours  = activity.getString(R.string.hours);

        oneHourButton.setText       ("1 "   + hour);
        threeHoursButton.setText    ("3 "   + hours);
        sixHoursButton.setText      ("6 "   + hours);
        twelveHoursButton.setText   ("12 "  + hours);

        RadioGroup radioGroup = (RadioGroup) stopDialogContent.findViewById(R.id.rgStopSharingLocation);
        radioGroup.setOnCheckedChangeListener (radioGroupListener);
        radioGroup.clearCheck();
        radioGroup.check    (oneHourButton.getId());

        alertDialog.setNegativeButton(activity.getString(R.string.cancel), cancelClickListener);
        alertDialog.setPositiveButton(activity.getString(R.string.pause),  okClickListener);

        return alertDialog.create();
    }

    /**
     * Replaces the list and redraws everything; the per-category insert counters are left
     * unchanged.
     */
    public void setItems(List<MenuItem2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Removes ids 16 and 25, one row per stored device id, and every row with id 201, then
     * collapses the first category and resets its counter.
     */
    public void resetDevicesCategory() {
        int deviceIndex = indexOfItemType(16);
        if (deviceIndex >= 0) {
            removeItemAt(deviceIndex);
        }
        int localIndex = indexOfItemType(25);
        if (localIndex >= 0) {
            removeItemAt(localIndex);
        }

        List<Device> devices = deviceStore.getAll();
        for (Device device : devices) {
            // Device ids are parsed as integers to match item ids; a non-numeric id makes
            // Integer.valueOf throw.
            int deviceItemIndex = indexOfItemType(Integer.valueOf(device.getDeviceId()));
            if (deviceItemIndex >= 0) {
                removeItemAt(deviceItemIndex);
            }
        }

        int devIndex;
        // Unlike the single removals above, this loop keeps going until no row with id 201
        // remains.
        while ((devIndex = indexOfItemType(201)) >= 0) {
            removeItemAt(devIndex);
        }

        firstExpanded = false;
        addedCountFirst = 0;
        // Redraws the 101 header so its arrow shows the collapsed state.
        notifyItemChanged(indexOfItemType(101));
    }

    /**
     * Removes ids 18, 1, 2, 13, 14 and 24, only the last row for each, then collapses the second
     * category and resets its counter.
     */
    public void resetSettingsCategory() {
        int signOutIndex = indexOfItemType(18);
        if (signOutIndex >= 0) {
            removeItemAt(signOutIndex);
        }

        int scheduleTodayIndex = indexOfItemType(1);
        if (scheduleTodayIndex >= 0) {
            removeItemAt(scheduleTodayIndex);
        }

        int summaryIndex = indexOfItemType(2);
        if (summaryIndex >= 0) {
            removeItemAt(summaryIndex);
        }

        int helpAndSupportIndex = indexOfItemType(13);
        if (helpAndSupportIndex >= 0) {
            removeItemAt(helpAndSupportIndex);
        }

        int debugModeIndex = indexOfItemType(14);
        if (debugModeIndex >= 0) {
            removeItemAt(debugModeIndex);
        }

        int powerChangeZmIndex = indexOfItemType(24);
        if (powerChangeZmIndex >= 0) {

            removeItemAt(powerChangeZmIndex);
        }

        secondExpanded = false;
        addedCountSecond = 0;
        notifyItemChanged(indexOfItemType(102));
    }

    /**
     * Removes ids 12, 20 and 22, only the last row for each, then collapses the third category and
     * resets its counter.
     */
    public void resetAlertsCategory() {
        int parentalControlsIndex = indexOfItemType(12);
        if (parentalControlsIndex >= 0) {
            removeItemAt(parentalControlsIndex);
        }

        int schedulerContentIndex = indexOfItemType(20);
        if (schedulerContentIndex >= 0) {

            removeItemAt(schedulerContentIndex);
        }

        int zombieLockContentIndex = indexOfItemType(22);
        if (zombieLockContentIndex >= 0) {
            removeItemAt(zombieLockContentIndex);
        }

        thirdExpanded = false;
        addedCountThird = 0;
        notifyItemChanged(indexOfItemType(103));
    }

    /** Redraws one row, e.g. a category header after its expansion flag changed. */
    public void refreshItemAt(int position) {
        notifyItemChanged(position);
    }

    /** Redraws every row once a category's rows were added or removed. */
    public void endCategoryTransition() {
        notifyDataSetChanged();
    }

    /**
     * Matches on item id, not view type, scanning from the end, so with duplicate ids the last one
     * wins; returns -1 when no row matches.
     */
    public int indexOfItemType(int type) {
        for (int i = items.size() - 1; i >= 0; i--) {
            int itemId = items.get(i).getItemId();
            if (itemId == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the row and reports that single removal so the RecyclerView can animate it.
     */
    private void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inserts at header position plus one plus the rows added so far, e.g. header at 3 with two
     * rows already added puts the new row at 6; with no 101 header the start is 0.
     */
    public void addFirstCategoryItem(MenuItem2 item) {
        int startIndex = indexOfItemType(101) + 1;
        int index = startIndex + addedCountFirst;
        insertItem(index, item);
        addedCountFirst++;
    }

    public void addSecondCategoryItem(MenuItem2 item) {
        int startIndex = indexOfItemType(102) + 1;
        int index = startIndex + addedCountSecond;
        insertItem(index, item);
        addedCountSecond++;
    }

    public void addThirdCategoryItem(MenuItem2 item) {
        int startIndex = indexOfItemType(103) + 1;
        int index = startIndex + addedCountThird;
        insertItem(index, item);
        addedCountThird++;
    }

    /**
     * Reports the single insert so only that position is bound and animated.
     */
    private void insertItem(int position, MenuItem2 item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

}
