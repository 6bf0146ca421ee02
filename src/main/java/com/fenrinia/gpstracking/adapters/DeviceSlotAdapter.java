/*
 * RecyclerView adapter that shows the devices in the locator store as a row of round avatar slots,
 * and also drives a pause-location-sharing switch. loadDevices rebuilds deviceItems from
 * DeviceManager's store, applying the exclude and visibility flags, and may pad the list with
 * empty slots. Each item's order value is its view type: 0 and 1 bind as device slots, and 2 binds
 * as an empty spacer. The configuration setters must run before loadDevices or before binding to
 * take effect. The sharing dialog assigns the four radio-button fields, which
 * durationChangeListener then reads to set sharingDurationSeconds for the pause action.
 */
package com.fenrinia.gpstracking.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.cards.holders.PauseResumeCard;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.InviteFragment;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.ArrayList;
import java.util.List;

public final class DeviceSlotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held as an Activity because openInviteScreen casts it to Main and the constructor reads its
     * Application.
     */
    private Activity context;
    private LayoutInflater inflater;
    /**
     * Given to every device item, except when the local device's status is "w"; then
     * waitingApprovalListener is used instead.
     */
    private View.OnClickListener itemClickListener;
    /**
     * Stays null until loadDevices runs; getItemCount treats null as empty.
     */
    private List<MenuItem2> deviceItems;
    /**
     * Chooses the elevated layout, a 2 dp padding ring and how a checked item is drawn, and turns
     * off empty-slot padding.
     */
    private boolean elevated;
    /**
     * Total row width in pixels, shared out as itemWidth / columnCount per slot; while it is 0,
     * device slots keep their layout width.
     */
    private int itemWidth = 0;
    private ZmApplication app;

    private int itemBackgroundRes = R.drawable.bg_primary_orange_circle;
    /**
     * Applied to checkView only when iconSize is above 0; useGreyBackground swaps it for the grey
     * variant.
     */
    private int translucentBackgroundRes = R.drawable.bg_translucent_orange_circle;

    /**
     * Assigned only by createSharingDialog, so each stays null until a sharing dialog has been
     * built.
     */
    private RadioButton oneHourButton;
    private RadioButton threeHoursButton;
    private RadioButton sixHoursButton;
    private RadioButton twelveHoursButton;
    /**
     * Duration in seconds passed to pause(); createSharingDialog selects the one-hour button,
     * which sets it to 3600.
     */
    private int sharingDurationSeconds;

    /**
     * Integer divisor for slot widths, so it must not be 0; with itemWidth 1080 each slot gets 180
     * px. Also sets the empty-slot threshold to columnCount - 2 devices.
     */
    private int columnCount = 6;
    private boolean showEmptySlots = true;
    private boolean showInitials = true;
    private boolean flatStyle = false;
    private int iconSize = 0;
    private boolean excludeCurrentUser = false;
    private boolean showStatusIcon = false;
    private boolean excludeOwner = false;
    private boolean onlyVisible = false;
    private boolean disabledFlag = false;

    private SlotCallback callback = null;

    /**
     * On check, resumes sharing and redraws. On uncheck, asks for a pause duration. Cancelling the
     * dialog or pressing its negative button re-checks the switch, which re-enters this listener
     * with isChecked true and so calls resume().
     */
    CompoundButton.OnCheckedChangeListener pauseCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                app.getLocationSharingManager().resume();
                notifyDataSetChanged();
            } else {
                // isPressed() is true only for a user touch, so setChecked(false) from code does
                // not open the dialog.
                if (buttonView.isPressed()) {
                    androidx.appcompat.app.AlertDialog sharingDialog = createSharingDialog(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Order matters here: pause for the chosen duration, send the pause
                            // notice, then record the paused flag as "y" in settings.
                            app.getLocationSharingManager().pause(sharingDurationSeconds);
                            PauseResumeCard.sendPause(context, sharingDurationSeconds);
                            SettingsStoreFactory.create(context).setValue("pauseLocationSharingFlag", "y");

                            // Hands ZmApplication a task that sends the resume notice; when that
                            // task runs is decided by ZmApplication.
                            ZmApplication.setTask62A(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Logger.debug("threads", "setResumeLocationSharingHandler");

                                            PauseResumeCard.sendResume(context);
                                        }
                                    });

                            notifyDataSetChanged();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-checking fires pauseCheckListener with isChecked true, which
                            // resumes sharing and refreshes the list.
                            buttonView.setChecked(true);
                        }
                    });
                    // Closing the dialog with back or an outside tap also turns the switch back on.
                    sharingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            buttonView.setChecked(true);
                        }
                    });
                    sharingDialog.show();
                }
            }
        }
    };

    /**
     * Turns the checked radio id into seconds. It does nothing until all four buttons exist, and
     * an id that matches none of them, such as -1 from clearCheck, leaves the previous value in
     * place.
     */
    private RadioGroup.OnCheckedChangeListener durationChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (oneHourButton == null) {
                return;
            }
            if (threeHoursButton == null) {
                return;
            }
            if (sixHoursButton == null) {
                return;
            }
            if (twelveHoursButton == null) {
                return;
            }

            if (oneHourButton.getId() == checkedId) {
                sharingDurationSeconds = 60 * 60;
            } else if (threeHoursButton.getId() == checkedId) {
                // The three-hour choice gives 3 * 60 * 60 = 10800 seconds.
                sharingDurationSeconds = 3 * 60 * 60;
            } else if (sixHoursButton.getId() == checkedId) {
                sharingDurationSeconds = 6 * 60 * 60;
            } else if (twelveHoursButton.getId() == checkedId) {
                sharingDurationSeconds = 12 * 60 * 60;
            }
        }
    };

    /**
     * The activity's Application must be a ZmApplication, or the cast below throws
     * ClassCastException.
     */
    public DeviceSlotAdapter(Activity context, View.OnClickListener itemClickListener, boolean elevated) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.inflater = LayoutInflater.from(this.context);
        this.elevated = elevated;
        this.app = (ZmApplication) context.getApplication();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.menu_device_slot_left_aligned;

        if (this.elevated) {
            layout = R.layout.menu_device_slot_elevated;
        }

        // Types 0 and 1 inflate the same device layout. Any type other than 0, 1 or 2 gets null.
        if (viewType == 0) {
            View view = this.inflater.inflate(layout, parent, false);
            return new DeviceSlotViewHolder(view);
        } else if (viewType == 1) {
            View view = this.inflater.inflate(layout, parent, false);
            return new DeviceSlotViewHolder(view);
        } else if (viewType == 2) {
            View view = this.inflater.inflate(R.layout.menu_empty_slot, parent, false);
            return new EmptySlotViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                this.bindDeviceSlot(holder, position);
                break;
            case 0:
                this.bindDeviceSlot(holder, position);
                break;
            case 2:
                EmptySlotViewHolder emptySlotViewHolder = ((EmptySlotViewHolder) holder);
                // Spacer width is always itemWidth / columnCount, so spacers get a width of 0
                // while itemWidth is unset.
                emptySlotViewHolder.itemView.getLayoutParams().width = this.itemWidth / this.columnCount;
                break;
            default:
                break;
        }
    }

    /**
     * Sets every visual state on each bind, because holders are reused. For example, the
     * background is reset before the checked override, so a recycled holder does not keep the dark
     * checked circle.
     */
    private void bindDeviceSlot(RecyclerView.ViewHolder holder, int position) {
        DeviceSlotViewHolder deviceSlotViewHolder = (DeviceSlotViewHolder) holder;
        int padding;
        MenuItem2 item = deviceItems.get(position);

        // Adjust initial icon size
        if (iconSize > 0) {
            if (deviceSlotViewHolder.titleView != null) {
                deviceSlotViewHolder.titleView.getLayoutParams().height = AppUtils.dpToPx(iconSize, context);
                deviceSlotViewHolder.titleView.getLayoutParams().width = AppUtils.dpToPx(iconSize, context);
            }
            if (deviceSlotViewHolder.avatarView != null) {
                deviceSlotViewHolder.avatarView.getLayoutParams().height = AppUtils.dpToPx(iconSize, context);
                deviceSlotViewHolder.avatarView.getLayoutParams().width = AppUtils.dpToPx(iconSize, context);
            }
            if (deviceSlotViewHolder.checkView != null) {
                deviceSlotViewHolder.checkView.setBackgroundResource(this.translucentBackgroundRes);
                deviceSlotViewHolder.checkView.getLayoutParams().height = AppUtils.dpToPx(iconSize, context);
                deviceSlotViewHolder.checkView.getLayoutParams().width = AppUtils.dpToPx(iconSize, context);
            }
        }

        // A letter is shown only for order-0 items with no avatar, using the first character of
        // the title, so that title must be non-empty.
        if (this.showInitials && (item.getOrder() == 0) && (item.getIcon() == null)) {
            deviceSlotViewHolder.titleView.setVisibility(View.VISIBLE);
            deviceSlotViewHolder.titleView.setText(item.getTitle().substring(0, 1));
            deviceSlotViewHolder.titleView.setTypeface(null, Typeface.NORMAL);
        } else {
            deviceSlotViewHolder.titleView.setVisibility(View.GONE);
        }

        if (this.showStatusIcon) {
            deviceSlotViewHolder.statusView.setVisibility(View.VISIBLE);
        } else {
            deviceSlotViewHolder.statusView.setVisibility(View.GONE);
        }

        if (itemWidth > 0) {
            deviceSlotViewHolder.itemView.getLayoutParams().width = itemWidth / columnCount;
        }

        // setElevation exists only from API 21, hence the version check.
        if (this.flatStyle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deviceSlotViewHolder.avatarView.setElevation(.0f);
        }

        // Set Background
        if (this.elevated && !this.flatStyle) {
            // A 2 dp ring of the background shows around the avatar only in elevated, non-flat
            // mode.
            padding = AppUtils.dpToPx(2, context);
        } else {
            padding = 0;
        }
        deviceSlotViewHolder.avatarView.setBackgroundResource(this.itemBackgroundRes);
        deviceSlotViewHolder.avatarView.setPadding(padding, padding, padding, padding);

        deviceSlotViewHolder.avatarView.setImageDrawable(item.getIcon());
        // Tags the slot with its MenuItem2 so that a click listener given this view can reach the
        // item.
        deviceSlotViewHolder.itemView.setTag(item);

        // An elevated list marks the selection by darkening the avatar circle; a non-elevated list
        // shows the translucent check overlay.
        if (item.isChecked()) {
            if (this.elevated) {
                deviceSlotViewHolder.avatarView.setBackgroundResource(R.drawable.bg_dark_orange_circle);
            } else {
                deviceSlotViewHolder.checkView.setVisibility(View.VISIBLE);
            }
        } else {
            if (item.getOrder() == 0) {
                if (this.elevated) {
                    deviceSlotViewHolder.avatarView.setBackgroundResource(R.drawable.bg_white_circle);
                } else {
                    deviceSlotViewHolder.checkView.setVisibility(View.GONE);
                }
            }
        }

        if (this.callback != null) {
            item.getDevice().getCfgProperty("version");
        }
    }

    @Override
    public int getItemCount() {
        // This happens before the first loadDevices call.
        if (deviceItems == null) {
            return 0;
        }

        return deviceItems.size();
    }

    /**
     * Looks up its four child views once and sends clicks on the whole slot to the bound item's
     * own click listener.
     */
    public class DeviceSlotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public ImageView avatarView;
        public ImageView checkView;
        public ImageView statusView;

        public DeviceSlotViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            titleView = (TextView) view.findViewById(R.id.tvTitle);
            avatarView = (ImageView) view.findViewById(R.id.ivAvatar);
            checkView = (ImageView) view.findViewById(R.id.ivTranslucentCheck);
            statusView = (ImageView) view.findViewById(R.id.ivStatus);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows list changes made since binding.
            final int index = getAdapterPosition();

            try {
                // Any exception here, such as an out-of-range index or an item with no listener,
                // is logged and not thrown further.
                deviceItems.get(index).getClickListener().onClick(view);
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.error(getClass().getName(), "Error to load item from position: " + String.valueOf(index));
                Logger.logException(e);
            } catch (Exception e) {
                Logger.error(getClass().getName(), "Error to attach onclick listener on position: " + String.valueOf(index));
                Logger.logException(e);
            }
        }
    }

    public class EmptySlotViewHolder extends RecyclerView.ViewHolder {
        public EmptySlotViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The item's order value doubles as its view type: 0 and 1 are device slots and 2 is an empty
     * spacer.
     */
    @Override
    public int getItemViewType(int position) {
        return this.deviceItems.get(position).getOrder();
    }

    /**
     * Builds a new dialog each time and points the four radio fields at its buttons. Because these
     * are assigned before the group listener is attached, durationChangeListener passes its null
     * checks from the first event on.
     */
    public androidx.appcompat.app.AlertDialog createSharingDialog(DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        androidx.appcompat.app.AlertDialog.Builder stopDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        stopDialog.setTitle(context.getString(R.string.your_location_sharing));

        View view = this.inflater.inflate(R.layout.dialog_stop_monitoring, null, false);

        stopDialog.setView(view);

        oneHourButton = (RadioButton) view.findViewById(R.id.stopOneHour);
        threeHoursButton = (RadioButton) view.findViewById(R.id.stopThreeHours);
        sixHoursButton = (RadioButton) view.findViewById(R.id.stopSixHours);
        twelveHoursButton = (RadioButton) view.findViewById(R.id.stopTwelveHours);

        final String sHour = context.getString(R.string.hour);
        final String sHours = context.getString(R.string.hours);

        oneHourButton.setText("1 " + sHour);
        threeHoursButton.setText("3 " + sHours);
        sixHoursButton.setText("6 " + sHours);
        twelveHoursButton.setText("12 " + sHours);

        RadioGroup group = (RadioGroup) view.findViewById(R.id.rgStopSharingLocation);
        group.setOnCheckedChangeListener(this.durationChangeListener);
        // clearCheck fires the listener with -1, which changes nothing. The following check then
        // resets the duration to 3600, so an earlier choice is not carried over.
        group.clearCheck();
        group.check(oneHourButton.getId());

        stopDialog.setNegativeButton(context.getString(R.string.cancel), noListener);
        // The positive button runs the caller's pause action and the negative button runs its
        // undo.
        stopDialog.setPositiveButton(context.getString(R.string.pause), yesListener);

        return stopDialog.create();
    }

    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    /**
     * Sends an analytics event and then opens the invite screen. The context must be a Main
     * activity, or the cast throws.
     */
    public void openInviteScreen() {
        EventReporter.sendEvent(context, "invitation", "devicesList", "tap", "invite");
        ((Main) context).openFragment(new InviteFragment(), Boolean.FALSE);
    }

    public View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openInviteScreen();
        }
    };

    /**
     * Used for every slot while the local device waits for approval. It shows a notice with a
     * single OK button that dismisses it.
     */
    private View.OnClickListener waitingApprovalListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Create alert message
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(context);
            alert.setMessage(context.getString(R.string.feature_waiting_approval_from_parent));
            alert.setPositiveButton(context.getString(android.R.string.ok), new DismissDialogListener(DeviceSlotAdapter.this));
            alert.create().show();
        }
    };

    /**
     * Replaces deviceItems with a new list on each call, so any checked state set earlier is lost.
     * The filter flags, elevated and showEmptySlots are read here, so set them before calling.
     */
    public void loadDevices() {

        Store store = DeviceManager.getStore(this.context);
        Device localDevice = store.getDevice();
        deviceItems = new ArrayList<MenuItem2>();
        List<Device> devices = store.getAll();
        // The local device's status decides the click listener for every item, not just its own
        // slot.
        String syncStatus = localDevice.getStatus();

        Device selectedDeviceOnMain = null;
        // A selected device exists only when the host is Main; otherwise excludeCurrentUser
        // filters nothing.
        if (context instanceof Main) {
            selectedDeviceOnMain = ((Main) context).getSelectedDevice();
        }

        for (Device item : devices) {
            // Device IDs are compared without regard to case. onlyVisible keeps only devices for
            // which isAdminOrParent() is true.
            if ((this.excludeCurrentUser && selectedDeviceOnMain != null && item.getDeviceId().equalsIgnoreCase
                    (selectedDeviceOnMain.getDeviceId()))
                    || (this.excludeOwner && item.getDeviceId().equalsIgnoreCase(localDevice.getDeviceId()))
                    || (this.onlyVisible && !item.isAdminOrParent())) {
                continue;
            }

            BitmapDrawable drawable = null;

            // A null avatar leaves the drawable null, so bindDeviceSlot shows the title's first
            // letter instead.
            if (item.getRoundedAvatar(context) != null) {
                drawable = new BitmapDrawable(context.getResources(), item.getRoundedAvatar(context));
            }

            MenuItem2 menuItem;

            // A local device waiting for approval gets a listener that only shows a notice
            if ((syncStatus != null) && syncStatus.equalsIgnoreCase("w")) {
                menuItem = new MenuItem2(0, item.getName(), null, drawable, 0, waitingApprovalListener, null, true);
            } else {
                menuItem = new MenuItem2(0, item.getName(), null, drawable, 0, this.itemClickListener, null, true);
            }

            menuItem.setDevice(item);

            deviceItems.add(menuItem);
        }

        if (!this.elevated) {
            // Append a blank space at the beginning and a last empty slot
            if (deviceItems.size() <= (columnCount - 2) && showEmptySlots) {
                MenuItem2 head = new MenuItem2(0, null, null, null, 2, null, null, false);
                MenuItem2 tail = new MenuItem2(0, null, null, null, 2, null, null, false);

                deviceItems.add(0, head);
                deviceItems.add(tail);
            }
        }
        localDevice.isAdminOrParent();

        notifyDataSetChanged();
    }

    public void refresh() {
        loadDevices();
    }

    public interface SlotCallback {
    }

    /**
     * Single selection: checks the slot whose device ID equals the member's and unchecks all
     * others. Only slots whose state changed are redrawn. IDs are compared with case-sensitive
     * equals, and deviceItems must already be loaded.
     */
    public void setActiveMember(Device member) {

        for (int i = 0; i < deviceItems.size(); i++) {
            MenuItem2 item = deviceItems.get(i);

            if (item.getDevice() == null) {
                continue;
            }

            if (item.getDevice().getDeviceId().equals(member.getDeviceId())) {
                if (!item.isChecked()) {
                    item.setChecked(true);
                    notifyItemChanged(i);
                }
            } else {
                if (item.isChecked()) {
                    item.setChecked(false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Multi-selection version: a slot is checked exactly when its device ID appears in the list.
     * Spacers are skipped, and only changed slots are notified.
     */
    public void setActiveMembers(ArrayList<String> checked) {

        for (int i = 0; i < deviceItems.size(); i++) {
            MenuItem2 item = deviceItems.get(i);

            if (item.getDevice() == null) {
                continue;
            }

            if (checked.contains(item.getDevice().getDeviceId())) {
                if (!item.isChecked()) {
                    deviceItems.get(i).setChecked(true);
                    notifyItemChanged(i);
                }
            } else if (!checked.contains(item.getDevice().getDeviceId())) {
                if (item.isChecked()) {
                    deviceItems.get(i).setChecked(false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Read by loadDevices, so it matters only when called before the next load.
     */
    public void disableEmptySlots() {
        this.showEmptySlots = false;
    }

    public void setItemBackgroundRes(int itemBgRes) {
        this.itemBackgroundRes = itemBgRes;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    /**
     * Takes effect on the next loadDevices call.
     */
    public void excludeCurrentUserFlag() {
        this.excludeCurrentUser = true;
    }

    public void hideStatusIcon() {
        this.showStatusIcon = false;
    }

    public void useGreyBackground() {
        this.translucentBackgroundRes = R.drawable.bg_translucent_grey_circle;
    }

    public void excludeOwnerFlag() {
        this.excludeOwner = true;
    }

    public void setDisabledFlag() {
        this.disabledFlag = true;
    }

    public void setOnlyVisible(boolean onlyVisible) {
        this.onlyVisible = onlyVisible;
    }

    /**
     * Affects both slot widths at bind time and the spacer threshold in loadDevices.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * Removes the avatar's elevation and the 2 dp ring on the next bind.
     */
    public void useFlatStyle() {
        this.flatStyle = true;
    }
}
