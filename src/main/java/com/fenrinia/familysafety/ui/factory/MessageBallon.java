/*
 * Fills an already inflated message balloon: a device photo, the message text and an optional
 * details line. Each setter looks up its child by id with findViewById, so the layout containing
 * those ids must already be inside this view.
 */
package com.fenrinia.familysafety.ui.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;

public class MessageBallon extends RelativeLayout {

	public MessageBallon(Context context) {
		super(context);
	}
	
	public MessageBallon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setProfilePhoto(com.brarinix.fenrinia.api.model.DeviceInfo device) {
		
		if (device != null) {
			ImageView iv = ( ImageView ) this.findViewById(R.id.imgProfilePhoto);
			
			Bitmap photo = device.getSmallAvatar(getContext());

			if (photo == null) {
				// Devices without a small avatar get the generic device icon.
				iv.setImageBitmap(BitmapFactory.decodeResource(MessageBallon.this.getResources(), R.drawable.ic_device));				
			}
			else
				iv.setImageBitmap(photo);
		}
	}
	
	public final void setDetails(String details) {
		
		TextView messagePlaceHolder = (TextView)this.findViewById(R.id.messageDetails);
		if (messagePlaceHolder != null) {
			// A null or empty details string hides the line entirely, using GONE so it takes no
			// space; otherwise the line is shown again.
			if (details == null || details.equalsIgnoreCase("")) {
				messagePlaceHolder.setVisibility(View.GONE);
			} else {
				messagePlaceHolder.setVisibility(View.VISIBLE);
				messagePlaceHolder.setText(details);
			}
		}
	}
	
	public final void setMessageText(String message) {
		
		TextView messagePlaceHolder = (TextView)this.findViewById(R.id.messageText);
		// A missing text view is skipped silently.
		if (messagePlaceHolder != null) {
			messagePlaceHolder.setText(message);
		}
	}
}
