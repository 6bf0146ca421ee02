package com.fenrinia.gpstracking.invite;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.lang.reflect.Method;

public class FamilyCodeDialogPreference extends DialogPreference {

	private Context context;
	private InviteSender dialog;
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FamilyCodeDialogPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	public FamilyCodeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void showDialog(Bundle state) {
		dialog = new InviteSender(context, true);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		FamilyCodeDialogPreference.super.onDismiss(dialog);				
			// Reflection removes this preference from the manager's activity-destroy callbacks; if
			// that fails the exception is swallowed and the registration stays.
			try {
				PreferenceManager pm = getPreferenceManager();
				Method method = pm.getClass().getDeclaredMethod(
						"unregisterOnActivityDestroyListener",
						PreferenceManager.OnActivityDestroyListener.class);
				method.setAccessible(true);
	            method.invoke(pm, this);
	        } catch (Exception e) {
	        }
	}
	
	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Closes the InviteSender if it is still open when the host activity is destroyed.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
