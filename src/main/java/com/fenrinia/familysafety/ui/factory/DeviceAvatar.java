/*
 * A device avatar view that layers a background, a border image, the avatar bitmap, an invite
 * badge and a name label. bindDevice chooses the avatar bitmap, caching it per device, then sets
 * the name and calls applyStyle. applyStyle maps a numbered style to a border drawable, a padding
 * and, for some styles, a fixed frame size. setSelected changes alpha and swaps between the cached
 * bitmaps only for style 8. Child views are looked up by id on each call, and labelMode 0 selects
 * the horizontal name label while any other value selects the default one.
 */
package com.fenrinia.familysafety.ui.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.gpstracking.R;

public class DeviceAvatar extends FrameLayout {

	/**
	 * Starts at 1; bindDevice switches it to 0 for style 9, and nothing here switches it back.
	 */
	public int labelMode = 1;
	
	private ImageView avatarBackground;
	private ImageView inviteImage;
	private ImageView borderImage;
	private ImageView avatarImage;
	private TextView nameLabel;
	private FrameLayout avatarFrame;
	
	private Drawable borderDrawable;
	private int padding = 0;
	/**
	 * Set only by styles 3, 7, 8 and 9, and never reset, so a later style without its own size
	 * keeps the previous frame size.
	 */
	private int frameSize = 0;
	/**
	 * Style 3 until applyStyle runs; setSelected reacts only to style 8.
	 */
	private Integer avatarStyle = 3;
	private DeviceInfo device;
	private boolean disabled = false;
	
	/**
	 * Alpha for the whole view in style 8: 0.5 when unselected, 1 when selected.
	 */
	private float unselectedAlpha = 0.5f;
	private float selectedAlpha = 1f;
	private Bitmap unselectedBitmap;
	private Bitmap selectedBitmap;
	
	public DeviceAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}
	
	public DeviceAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeviceAvatar(Context context) {
        super(context);
    }
	
    /**
     * A null avatar shows the default device profile drawable.
     */
    public final void setAvatarDrawable(Drawable avatar) {
    	avatarImage = (ImageView)findViewById(R.id.ivAvatar);
    	if (avatar == null) {
    		avatarImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_device_profile));
    	} else {
    		avatarImage.setImageDrawable(avatar);
    	}
    }

    public final void setAvatarBitmap(Bitmap avatar) {
    	avatarImage = (ImageView)findViewById(R.id.ivAvatar);
    	if (avatar == null) {
    		avatarImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_device_profile));
    	} else {
    		avatarImage.setImageBitmap(avatar);
    	}
    }
    
    public final void setInviteVisible(boolean visible) {
    	inviteImage = (ImageView)findViewById(R.id.ivContactInvite);
    	if (visible) {
    		inviteImage.setVisibility(View.VISIBLE);
    	} else {
    		inviteImage.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Gravity changes only for labelMode 0; otherwise the layout's gravity is kept. Top and right
     * margins are always zeroed.
     */
    public final void setFrameMargins(int marginLeft, int marginBottom, int labelMode) {
    	FrameLayout layout = (FrameLayout)findViewById(R.id.flDeviceAvatar);
    	if (layout != null) {
	    	LayoutParams params = (LayoutParams) layout.getLayoutParams();
	
	    	params.leftMargin = marginLeft;
	    	params.topMargin = 0;
	    	params.rightMargin = 0;
	    	params.bottomMargin = marginBottom;
	    	if (labelMode == 0) {
	    		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	    	}
	    	
	    	layout.setLayoutParams(params);
    	}
    }
    
    /**
     * Sets margins on whichever name label labelMode selects; a missing view is skipped.
     */
    public final void setNameMargins(int marginLeft, int marginBottom, int labelMode) {
    	if (labelMode == 0) {
    		nameLabel = (TextView)findViewById(R.id.tvDeviceNameHorizontal);
    	} else {
    		nameLabel = (TextView)findViewById(R.id.tvDeviceName);
    	}
    	if (nameLabel != null) {
	    	LayoutParams params = (LayoutParams) nameLabel.getLayoutParams();
	    	params.leftMargin = marginLeft;
	    	params.topMargin = 0;
	    	params.rightMargin = 0;
	    	params.bottomMargin = marginBottom;
	    	nameLabel.setLayoutParams(params);
    	}
    }
    
    /**
     * Hides only the default label, the one used for labelMode 1.
     */
    public final void clearName() {
    	setName(null, 1);
    }
    
    public final void setName(String name, int labelMode) {
    	if (labelMode == 0) {
    		nameLabel = (TextView)findViewById(R.id.tvDeviceNameHorizontal);
    	} else {
    		nameLabel = (TextView)findViewById(R.id.tvDeviceName);
    	}
    	// A null or empty name hides the label instead of showing blank text.
    	if (name != null && !name.isEmpty()) {
	    	nameLabel.setVisibility(View.VISIBLE);
	    	nameLabel.setText(name);
    	} else {
    		nameLabel.setVisibility(View.GONE);
    	}
    }
    
    public final void setNameColor(int color, int labelMode) {
    	if (labelMode == 0) {
    		nameLabel = (TextView)findViewById(R.id.tvDeviceNameHorizontal);
    	} else {
    		nameLabel = (TextView)findViewById(R.id.tvDeviceName);
    	}
    	if (nameLabel != null) {
    		nameLabel.setTextColor(color);
    	}
    }
    
    public final void setAvatarBackground(Drawable drawable) {
    	avatarBackground = (ImageView)findViewById(R.id.ivAvatarBg);
    	if (avatarBackground != null) {
    		avatarBackground.setVisibility(View.VISIBLE);
    		avatarBackground.setImageDrawable(drawable);
    	}
    }
    
    /**
     * For example, style 7 gives no border, 4 dp padding and a 44 dp square frame, while an
     * unlisted style such as 10 gets border_devices with 5 dp padding.
     */
    public final void applyStyle(int avatarStyle) {
    	this.avatarStyle = avatarStyle;
    	switch (avatarStyle) {
    		case 0:
    			borderDrawable = getContext().getResources().getDrawable(R.drawable.border_photo_timeline);
    			padding = AccountPrefs.dpToPx(5, getContext());
    			break;
    		case 1:
    			borderDrawable = getContext().getResources().getDrawable(R.drawable.border_photo_timeline_dark);
    			padding = AccountPrefs.dpToPx(5, getContext());
    			break;
    		case 2:
    			borderDrawable = getContext().getResources().getDrawable(R.drawable.border_photo_timeline_black);
    			padding = AccountPrefs.dpToPx(5, getContext());
    			break;
    		case 3:
    			borderDrawable = null;
    			padding = AccountPrefs.dpToPx(3, getContext());
    			frameSize = AccountPrefs.dpToPx(36, getContext());
    			break;
    		case 4:
    			borderDrawable = getContext().getResources().getDrawable(R.drawable.border_photo);
    			padding = AccountPrefs.dpToPx(2, getContext());
    			break;
    		case 5:
    			borderDrawable = getContext().getResources().getDrawable(R.drawable.border_white);
    			padding = AccountPrefs.dpToPx(5, getContext());
    			break;
    		case 6:
    			borderDrawable = null;
    			padding = AccountPrefs.dpToPx(3, getContext());
    			break;
    		case 7:
    			borderDrawable = null;
    			padding = AccountPrefs.dpToPx(4, getContext());
    			frameSize = AccountPrefs.dpToPx(44, getContext());
    			break;
    		case 8:
    			borderDrawable = null;
    			padding = AccountPrefs.dpToPx(3, getContext());
    			frameSize = AccountPrefs.dpToPx(36, getContext());
    			break;
    		case 9:
    			borderDrawable = null;
    			padding = AccountPrefs.dpToPx(3, getContext());
    			frameSize = AccountPrefs.dpToPx(36, getContext());
    			break;
    		default:
    			borderDrawable = getContext().getResources().getDrawable(R.drawable.border_devices);
    			padding = AccountPrefs.dpToPx(5, getContext());
    			break;
    	}
    	
    	// The frame is resized only when some style has set frameSize.
    	if (frameSize > 0) {
    		int width = frameSize;
    		int height = frameSize;
	    	avatarFrame = (FrameLayout)findViewById(R.id.flDeviceAvatar);
	    	if (avatarFrame != null) {
		    	LayoutParams params = (LayoutParams) avatarFrame.getLayoutParams();
		    	params.width = frameSize;
				params.height = frameSize;
				avatarFrame.setLayoutParams(params);
	    	}
    	}
    	
    	// Borderless styles set a null drawable, which clears a border left by an earlier style.
    	borderImage = (ImageView)findViewById(R.id.ivBorder);
    	borderImage.setImageDrawable(borderDrawable);
    	// Reuses avatarImage if an earlier setter already found it.
    	if (avatarImage == null) {
    		avatarImage = (ImageView)findViewById(R.id.ivAvatar);
    	}
    	avatarImage.setPadding(padding, padding, padding, padding);
    }

    public final void setFrameBackground(Drawable drawable) {
    	FrameLayout layout = (FrameLayout)findViewById(R.id.rlDeviceAvatar);
    	if (layout != null) {
    		layout.setBackgroundDrawable(drawable);
    	}
    }
    
    /**
     * Only sets the flag read by isDisabled; nothing in this class changes because of it.
     */
    public final void disable() {
        this.disabled = true;
    }
    
    public final boolean isDisabled() {
        return this.disabled;
    }
    
    /**
     * The first bitmap bound for a device is cached in selectedBitmap, and later calls for the same
     * device reuse it and ignore bitmapBlue. A null bitmapGray keeps any earlier unselected bitmap
     * of the same device.
     */
    public final void bindDevice(DeviceInfo device, Bitmap bitmapBlue, Bitmap bitmapGray, int avatarStyle) {
    	// Devices are compared by reference, so a different DeviceInfo object, even for the same
    	// device, drops both cached bitmaps.
    	if (device != this.device) {
    		selectedBitmap = null;
    		unselectedBitmap = null;
    	}
    	this.device = device;

    	if (avatarStyle == 9) {
    		labelMode = 0;
    	}

    	if (device != null) {
			if (selectedBitmap == null) {
				if (bitmapBlue != null) {
					setAvatarBitmap(bitmapBlue);
					selectedBitmap = bitmapBlue;
				} else {
					// Without a supplied bitmap, the device's own avatar bitmap is used and
					// cached.
					selectedBitmap = device.getAvatarBitmap(getContext());
					setAvatarBitmap(selectedBitmap);
				}
			} else {
				setAvatarBitmap(selectedBitmap);
			}
			
			if (bitmapGray != null) {
				unselectedBitmap = bitmapGray;
			}

			setName(device.getName(), labelMode);
			applyStyle(avatarStyle);
    	} else {
    		// With no device, the default avatar is shown, the name is hidden and the style is
    		// still applied.
    		setAvatarDrawable(null);
    		setName(null, labelMode);
			applyStyle(avatarStyle);
    	}
    }
    
    /**
     * Simple bind device, without setting avatars.
     */
    public final void bindDeviceSimple(DeviceInfo device, int avatarStyle) {
    	bindDevice(device, null, null, avatarStyle);
    }
    
    public final DeviceInfo getDevice() {
    	return device;
    }
    
    @Override
    public void setSelected(boolean selected) {
    	super.setSelected(selected);
    	
    	// Bitmaps are swapped only when an unselected bitmap was given; otherwise only alpha
    	// changes.
    	if (avatarStyle != null && avatarStyle == 8) {
	    	if (selected) {
	    		setAlpha(selectedAlpha);
	    		if (unselectedBitmap != null) {
	    			setAvatarBitmap(selectedBitmap);
	    		}
	    	} else {
	    		setAlpha(unselectedAlpha);
	    		if (unselectedBitmap != null) {
	    			setAvatarBitmap(unselectedBitmap);
	    		}
	    	}
    	}
    }
 
}
