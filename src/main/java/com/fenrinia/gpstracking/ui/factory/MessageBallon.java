/*
 * A device balloon layout. Binding a device shows the device's rounded avatar in the child view
 * imgProfilePhoto, or the ic_device drawable when no avatar bitmap comes back.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarinix.fenrinia.api.agenda.Device;
import com.fenrinia.gpstracking.R;

public class MessageBallon extends RelativeLayout {
	public MessageBallon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageBallon(Context context) {
		super(context);
	}

	/**
	 * A null device leaves the view as it is. The inflated layout must already contain
	 * imgProfilePhoto.
	 */
	public final void bindDevice(Device item) {
		if (item != null) {
			ImageView imgProfilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
			Bitmap avatar = item.getRoundedAvatar(getContext());
			if (avatar == null) {
				avatar = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_device);
			}
			imgProfilePhoto.setImageBitmap(avatar);
		}
	}
}
