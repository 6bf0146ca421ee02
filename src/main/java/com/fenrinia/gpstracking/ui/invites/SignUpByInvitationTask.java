package com.fenrinia.gpstracking.ui.invites;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.DeviceSetup;

/**
 * After InviteValidator put this device in the inviting family: answers 1 when the device got its
 * id, else 0, to InviteInfo's status or InviteScreenToken's step dispatch, on the UI thread.
 */
final class SignUpByInvitationTask implements Runnable {

	private final InviteInfo info;
	private final InviteScreenToken token;

	SignUpByInvitationTask(InviteInfo info) {
		this.info = info;
		this.token = null;
	}

	SignUpByInvitationTask(InviteScreenToken token) {
		this.info = null;
		this.token = token;
	}

	public void run() {
		final Activity activity = info != null ? info : token;
		final int answer = TextUtils.isEmpty(SettingsStoreFactory.create(activity).getValue("deviceId")) ? 0 : 1;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (info != null) {
					info.dispatchStatus(answer);
				} else {
					token.runStepAction(answer);
				}
			}
		});
	}

	/** The invitation is accepted: this device's setup comes next, as after an SMS invitation. */
	static void openDeviceSetup(Activity activity) {
		SettingsStoreFactory.create(activity).setValue("signupByInvitation", "yes");
		Intent intent = new Intent(activity, DeviceSetup.class);
		intent.putExtra("isSignUp", false);
		intent.putExtra("bySMSInvitation", true);
		activity.startActivity(intent);
		activity.setResult(1);
		activity.finish();
	}

	/** The alert of a refused or unchecked invitation. */
	static void showAlert(Activity activity, int messageId) {
		AppUtils.ShowAlert(activity, "#" + R.string.oops_label, "#" + messageId);
	}
}
