/*
 * Shows one device as an avatar image, an optional name and a styled border inside a frame. bind
 * stores the device and reuses the cached rounded avatar unless a different device arrives,
 * falling back to a default icon when there is none. It then sets the name and applies the numeric
 * style, which picks the border drawable, the padding around the avatar and sometimes the frame
 * size. Child views are found by id on each call, so the layout must hold ivAvatar, ivBorder and
 * the name views. setSelected forwards selection to the name view and, for style 8, dims the whole
 * view when it is not selected.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

public class DeviceAvatar extends FrameLayout {

    /**
     * 0 puts the name in the horizontal text view and any other value in the regular one. bind
     * sets it to 0 for style 9 and never sets it back.
     */
    public int nameStyle = 1;
    /**
     * Holds the device to display avatar and name for
     */
    private Device device;
    /**
     * Used to display the device avatar
     */
    private ImageView avatarView;
    private ImageView borderView;
    private FrameLayout avatarFrame;
    private Drawable borderDrawable;
    /**
     * Applied to all four sides of the avatar, so a larger value shrinks the picture inside its
     * border.
     */
    private int borderPadding = 0;
    /**
     * 0 leaves the frame at its laid-out size. Only styles 3, 7, 8 and 9 set it, so a later style
     * without a size keeps the last one set.
     */
    private int frameSize = 0;
    /**
     * Bitmap shown while the avatar is not selected
     */
    private Bitmap highlightBitmap;
    /**
     * Holds the avatar bitmap loaded from the device
     */
    private Bitmap avatarBitmap;
    private boolean dirty = false;
    /**
     * Holds the style used to render the avatar
     */
    private Integer style = 3;
    private TextView nameView;
    /**
     * Style 8 uses these alpha values in setSelected, the first for the unselected state and the
     * second for the selected one.
     */
    private float unselectedAlpha = 0.5f;
    private float selectedAlpha = 1f;

    public DeviceAvatar(Context context) {
        super(context);
    }

    public DeviceAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null bitmap shows the default device icon.
     */
    private void showAvatar(Bitmap avatar) {
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        if (avatar == null) {
            avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_device_profile_base_color));
        } else {
            avatarView.setImageBitmap(avatar);
        }
    }

    /**
     * Undoes the padding that applyStyle sets; does nothing when the layout has no avatar view.
     */
    public final void resetPadding() {
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        if (avatarView == null) return;
        avatarView.setPadding(0, 0, 0, 0);
    }

    /**
     * Passes 1, so only the regular name view is hidden, not the horizontal one.
     */
    public final void hideName() {
        setName(null, 1);
    }

    /**
     * The chosen view is kept so setSelected can pass selection to it. A null or empty name hides
     * it with GONE, so it takes no space.
     */
    private void setName(String name, int nameStyle) {
        if (nameStyle == 0) {
            nameView = (TextView) findViewById(R.id.tvDeviceNameHorizontal);
        } else {
            nameView = (TextView) findViewById(R.id.tvDeviceName);
        }

        if (name == null || name.isEmpty()) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(name);
        }
    }

    /**
     * For example, style 7 clears the border and gives 4 dp padding and a 44 dp square frame. An
     * unlisted value such as 10 takes the border_devices drawable with 5 dp padding. Styles 3, 8
     * and 9 share the same sizes.
     */
    private void applyStyle(int style) {
        this.style = style;
        Context context = getContext();

        switch (style) {
            case 0:
                this.borderDrawable = ContextCompat.getDrawable(context, R.drawable.border_photo_timeline);
                this.borderPadding = AppUtils.dpToPx(5, getContext());
                break;
            case 1:
                this.borderDrawable = ContextCompat.getDrawable(context, R.drawable.border_photo_timeline_dark);
                this.borderPadding = AppUtils.dpToPx(5, getContext());
                break;
            case 2:
                this.borderDrawable = ContextCompat.getDrawable(context, R.drawable.border_photo_timeline_black);
                this.borderPadding = AppUtils.dpToPx(5, getContext());
                break;
            case 3:
                this.borderDrawable = null;
                this.borderPadding = AppUtils.dpToPx(3, getContext());
                this.frameSize = AppUtils.dpToPx(36, getContext());
                break;
            case 4:
                this.borderDrawable = ContextCompat.getDrawable(context, R.drawable.border_photo);
                this.borderPadding = AppUtils.dpToPx(2, getContext());
                break;
            case 5:
                this.borderDrawable = ContextCompat.getDrawable(context, R.drawable.border_white);
                this.borderPadding = AppUtils.dpToPx(5, getContext());
                break;
            case 6:
                this.borderDrawable = null;
                this.borderPadding = AppUtils.dpToPx(3, getContext());
                break;
            case 7:
                this.borderDrawable = null;
                this.borderPadding = AppUtils.dpToPx(4, getContext());
                this.frameSize = AppUtils.dpToPx(44, getContext());
                break;
            case 8:
                this.borderDrawable = null;
                this.borderPadding = AppUtils.dpToPx(3, getContext());
                this.frameSize = AppUtils.dpToPx(36, getContext());
                break;
            case 9:
                this.borderDrawable = null;
                this.borderPadding = AppUtils.dpToPx(3, getContext());
                this.frameSize = AppUtils.dpToPx(36, getContext());
                break;
            default:
                this.borderDrawable = ContextCompat.getDrawable(context, R.drawable.border_devices);
                this.borderPadding = AppUtils.dpToPx(5, getContext());
                break;
        }

        // The frame's layout params are cast to FrameLayout.LayoutParams, so the frame must sit in
        // a FrameLayout.
        if (this.frameSize > 0) {
            this.avatarFrame = (FrameLayout) findViewById(R.id.flDeviceAvatar);
            if (this.avatarFrame != null) {
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) this.avatarFrame.getLayoutParams();
                params.width = this.frameSize;
                params.height = this.frameSize;
                this.avatarFrame.setLayoutParams(params);
            }
        }

        borderView = (ImageView) findViewById(R.id.ivBorder);
        // A null drawable removes any border left from an earlier style.
        borderView.setImageDrawable(borderDrawable);

        if (avatarView == null) {
            avatarView = (ImageView) findViewById(R.id.ivAvatar);
        }
        avatarView.setPadding(this.borderPadding,
                this.borderPadding, this.borderPadding, this.borderPadding);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (nameView != null) {
            nameView.setSelected(selected);
        }

        if (style == null) return;

        // Only style 8 reacts further. Selected shows avatarBitmap at full alpha, and unselected
        // shows highlightBitmap at half alpha; the bitmap swap happens only while highlightBitmap
        // is set.
        switch (style) {
            case 8:
                if (selected) {
                    this.setAlpha(selectedAlpha);
                    if (highlightBitmap != null) {
                        showAvatar(avatarBitmap);
                    }
                } else {
                    this.setAlpha(unselectedAlpha);
                    if (highlightBitmap != null) {
                        showAvatar(highlightBitmap);
                    }
                }
                break;
        }
    }

    public final void bind(Device device, int style) {
        Device previous = this.device;
        this.device = device;

        // Set before setName below, so style 9 puts the name in the horizontal view from this bind
        // on.
        if (style == 9) this.nameStyle = 0;

        if (device != null) {
            // The avatar is loaded again only when none is cached or another device is bound.
            if (avatarBitmap == null || previous != device) {
                avatarBitmap = device.getRoundedAvatar(getContext());
            }
            showAvatar(avatarBitmap);
            setName(device.getName(), nameStyle);
            applyStyle(style);
        } else {
            // Without a device the default icon is shown and the name hidden, while the cached
            // avatar is kept. Binding any device afterwards reloads it, since previous is then
            // null.
            avatarView = (ImageView) findViewById(R.id.ivAvatar);
            avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_device_profile_base_color));
            setName(null, nameStyle);
            applyStyle(style);
        }
    }

    public final Device getDevice() {
        return device;
    }
}
