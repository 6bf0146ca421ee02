/*
 * A horizontal row of DeviceAvatar slots of equal width: one per stored device and, for an admin
 * or parent, add slots up to the account limit. setActivity sets up the row and triggers the first
 * refresh. Click listeners must be set before a refresh, since each refresh attaches the ones
 * current at that time. The selected device id survives rebuilds, so refresh can mark it again.
 * The class also holds a listener that turns a checked radio button into a refresh interval in
 * seconds, and one that explains a feature still awaits approval.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DevicesList extends LinearLayout {
    private int displayMode = 1;
    private int selectedCount = 0;
    private int totalCount = 0;
    private int errorCount = 0;
    private int sortOrder = 0;
    private int columnCount = 3;
    private int viewType = 1;
    // interval in seconds - default to 1 hour
    private int refreshIntervalSeconds = 3600;
    private List<String> deviceNames = new ArrayList<>();
    private boolean firstLoad = true;
    private boolean loading = false;
    /**
     * A TreeMap keyed by device id, so avatars appear in id order and a duplicate id keeps only
     * the last device.
     */
    private Map<String, Object> deviceMap = new TreeMap<>();
    private RadioButton oneHourRadio;
    private RadioButton threeHourRadio;
    private RadioButton sixHourRadio;
    private RadioButton twelveHourRadio;
    private Context context;
    /**
     * Uses the context field, which setActivity assigns, so setActivity must have run first. The
     * dialog has no title, and OK just closes it.
     */
    private View.OnClickListener approvalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.feature_waiting_approval_from_parent));
            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();

        }
    };
    private int scrollPosition = 0;
    private boolean enabled = false;
    private int stepIndex = 0;
    private int maxItems = 0;
    private int minItems = 0;
    private int offset = 0;

    /**
     * Maps the checked button to seconds: 1 h to 3600, 3 h to 10800, 6 h to 21600 and 12 h to
     * 43200. It does nothing while any of the four buttons is null, and an unmatched id keeps the
     * previous value.
     */
    private RadioGroup.OnCheckedChangeListener intervalChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int radioIndex) {

            if (oneHourRadio == null) return;
            if (threeHourRadio == null) return;
            if (sixHourRadio == null) return;
            if (twelveHourRadio == null) return;

            if (oneHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 3600;
            } else if (threeHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 10800;
            } else if (sixHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 21600;
            } else if (twelveHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 43200;
            }
        }
    };

    public DevicesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The activity isn't kept here; setActivity still has to be called.
     */
    public DevicesList(Context context, Activity activity) {
        super(context);
    }

    private View.OnClickListener avatarClickListener;
    private View.OnClickListener addClickListener;
    private Activity activity;
    private String selectedId;

    /**
     * Read only when refresh builds the row, so a listener set later applies from the next
     * refresh.
     */
    public final void setOnAvatarClickListener(View.OnClickListener listener) {
        avatarClickListener = listener;
    }

    public final void setOnAddDeviceClickListener(View.OnClickListener listener) {
        addClickListener = listener;
    }

    /**
     * Keeps the activity that shows the list and builds the list as a row.
     */
    public final void setActivity(Activity activity) {
        this.activity = activity;
        this.context = getContext();
        setOrientation(HORIZONTAL);
        refresh();
    }

    /**
     * One avatar per device, in device id order (deviceMap is refilled here), then, for an admin
     * or parent, an add slot for each device the account may still have ("accountMaxDevices", 5
     * when unset or not a number). The selected device's avatar is marked.
     */
    public final void refresh() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        Store devices = DeviceManager.getStore(context);
        deviceMap.clear();
        for (Device device : devices.getAll()) {
            deviceMap.put(device.getDeviceId(), device);
        }
        int maxDevices;
        try {
            // A missing value reaches Integer.valueOf as null, which also throws
            // NumberFormatException and so yields 5.
            maxDevices = Integer.valueOf(SettingsStoreFactory.create(context).getValue("accountMaxDevices"));
        } catch (NumberFormatException e) {
            maxDevices = 5;
        }
        // Each slot is the screen width divided by the device limit, and 60 dp high; for example,
        // a 1080-pixel screen and a limit of 5 give 216-pixel slots. One params object serves
        // every child.
        LayoutParams slotSize = new LayoutParams(AppUtils.getScreenSize(context)[0] / maxDevices, AppUtils.dpToPx(60, context));
        removeAllViews();
        for (Object device : deviceMap.values()) {
            // Inflated without attaching, so addView can apply the shared slot size.
            DeviceAvatar avatar = (DeviceAvatar) inflater.inflate(R.layout.device_avatar, this, false);
            avatar.bind((Device) device, 3);
            avatar.setOnClickListener(avatarClickListener);
            addView(avatar, slotSize);
        }
        // Add slots fill from the device count up to the limit; for example, 3 devices and a limit
        // of 5 give 2. With as many devices as the limit, there are none.
        for (int slot = deviceMap.size(); devices.getDevice().isAdminOrParent() && slot < maxDevices; slot++) {
            DeviceAvatar addSlot = (DeviceAvatar) inflater.inflate(R.layout.device_avatar, this, false);
            addSlot.bind(null, 7);
            addSlot.setOnClickListener(addClickListener);
            addView(addSlot, slotSize);
        }
        // Null keeps the stored selection, so it is marked again on the fresh avatars.
        setSelectedDevice(null);
    }

    /**
     * Marks the avatar of the device (null: of the device selected before) as selected and the
     * other devices' avatars as not.
     */
    public final void setSelectedDevice(Device device) {
        if (device != null) {
            selectedId = device.getDeviceId();
        }
        for (int i = 0; i < getChildCount(); i++) {
            Device shown = ((DeviceAvatar) getChildAt(i)).getDevice();
            // Add slots have no device and are skipped. With no device selected yet, every avatar
            // is set unselected.
            if (shown != null) {
                getChildAt(i).setSelected(shown.getDeviceId().equals(selectedId));
            }
        }
    }
}
