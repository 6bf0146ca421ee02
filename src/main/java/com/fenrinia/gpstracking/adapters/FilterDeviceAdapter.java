/*
 * Supplies the rows of a device filter spinner, putting a synthetic "all users" entry with device
 * id "-1" in front of the given devices. That entry shows a shared people icon and a fixed label;
 * real devices show a rounded avatar or a default icon, and their name. The closed spinner hides
 * the avatar and shows a down arrow; the open list shows avatars and an up arrow only on the first
 * row. The entry matching the spinner's current selection gets the primary colour.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.List;

/**
 * getCount and getItem read from this class's own list, so positions include the leading "all
 * users" entry.
 */
public final class FilterDeviceAdapter extends ArrayAdapter {

    Context context;

    int layoutResId;

    /**
     * Index 0 is the synthetic entry and each given device is shifted up by one: three devices
     * give a count of 4, with the first device at position 1.
     */
    List<Device> devices;

    Spinner spinner;

    Bitmap allUsersBitmap;

    /**
     * The given list is copied into a new one, so the caller's list never contains the synthetic
     * entry.
     */
    public FilterDeviceAdapter(Context context, List<Device> devices, Spinner spinner) {
        super(context, R.layout.filter_device_row);

        // first entry stands for "all users"
        List<Device> newList = new ArrayList<Device>();
        // Marked only by its id "-1"; buildView checks that id to draw the "all users" row.
        Device allUsers = new Device();
        allUsers.setDeviceId("-1");

        newList.add(allUsers);
        newList.addAll(devices);

        // Decoded once here and reused for every "all users" row.
        allUsersBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_people_white_18dp);

        this.context = context;
        this.layoutResId = R.layout.filter_device_row;
        this.devices = newList;
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent, true);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * Returns the synthetic entry at position 0, so callers need to check for id "-1" before
     * treating the result as a real device.
     */
    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    /**
     * closed is true for the collapsed spinner face and false for open drop-down rows; one holder
     * per inflated view caches its child views.
     */
    private android.view.View buildView(int position, android.view.View convertView, ViewGroup parent, boolean closed) {
        DeviceViewHolder holder;

        if (convertView == null) {
            holder = new DeviceViewHolder();

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutResId, parent, false);

            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.ivExpandMore);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        Device device = devices.get(position);

        holder.arrowView.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu));
        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.grey_menu));

        // Every entry needs a non-null device id for this check; any device whose id is "-1" is
        // drawn as the "all users" row.
        if (device.getDeviceId().equals("-1")) {

            holder.avatarView.setImageBitmap(allUsersBitmap);
            holder.nameView.setText(context.getString(R.string.all_users));

        } else {
            Bitmap avatar = device.getRoundedAvatar(context);

            // Devices without a rounded avatar get the default profile icon.
            if (avatar == null) {
                holder.avatarView.setImageResource(R.drawable.ic_device_profile_base_color);
            } else {
                holder.avatarView.setImageBitmap(avatar);
            }

            holder.nameView.setText(device.getName());
        }

        // The collapsed face shows only the name and a down arrow; drop-down rows show avatars,
        // and only the first row points the arrow up.
        if (closed) {
            holder.nameView.setTextColor(Color.BLACK);
            holder.nameView.setTextSize(12);
            holder.avatarView.setVisibility(View.GONE);
            holder.arrowView.setImageResource(R.drawable.ic_arrow_drop_down_black_18dp);
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setTextColor(Color.BLACK);
            holder.nameView.setTextSize(12);
            holder.avatarView.setVisibility(View.VISIBLE);

            if (position == 0) {
                holder.arrowView.setImageResource(R.drawable.ic_arrow_drop_up_black_18dp);
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }
        }

        // The grey and black set above are overridden by the primary colour for the entry the
        // spinner has selected at bind time.
        if (position == spinner.getSelectedItemPosition()) {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.base_color_primary));
        }

        return convertView;
    }

    final class DeviceViewHolder {

        TextView nameView;
        ImageView avatarView;
        ImageView arrowView;

    }

}
