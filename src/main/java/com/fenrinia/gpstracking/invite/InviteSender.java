package com.fenrinia.gpstracking.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;

/**
 * The family code dialog. In the settings (FamilyCodeDialogPreference) it shows the code that the
 * server gave this family ("familyCode" setting, stored by the account sync); at sign-up
 * (LoginMethodActivity) the user types the code of the family to join, handed to the callback.
 * For a contact's invitation (SendInviteContactScreen) it hands the invitation text to the app of
 * the request's channel; the screen closes when that app returns.
 */
public class InviteSender extends AlertDialog {

	public interface InviteCallback {
		void onCodeEntered(String code);
	}

	private InviteCallback callback;
	private String[] inviteCodes;
	private static Activity pending;
	private Activity activity;
	private InviteRequest request;

	public InviteSender(Context context, boolean showFamilyCode) {
		super(context);
		setTitle(R.string.preferences_family_code);
		if (showFamilyCode) {
			setMessage(SettingsStoreFactory.create(context).getValue("familyCode"));
		}
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
	}

	public InviteSender(Activity activity, String code) {
		super(activity);
		setTitle(R.string.preferences_family_code);
		final EditText codeInput = new EditText(activity);
		codeInput.setText(code);
		setView(codeInput);
		setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String entered = codeInput.getText().toString().trim();
				// Kept for the next opening of the dialog.
				if (inviteCodes != null && inviteCodes.length > 0) inviteCodes[0] = entered;
				if (callback != null) callback.onCodeEntered(entered);
			}
		});
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public InviteSender(Activity activity, InviteRequest request) {
		super(activity);
		this.activity = activity;
		this.request = request;
	}

	public void send() {
		String url = activity.getString(R.string.invite_url_redirect_by_token_wf).replace("|uid|", "T");
		String text = activity.getString(R.string.sharing_invite_message_no_family_code).replace("|invite_url|", url);
		Intent intent;
		if ("email".equals(request.channel)) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + request.email));
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_invitation));
		} else if ("whatsapp".equals(request.channel)) {
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp");
		} else {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + request.phone)).putExtra("sms_body", text);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		pending = activity;
		activity.startActivityForResult(intent, 3);
	}

	/** Any result after send() means the invitation was handed over: its screen closes. */
	public static void handleActivityResult(int resultCode) {
		if (pending != null) {
			pending.finish();
			pending = null;
		}
	}

	public void setCallback(InviteCallback callback) {
		this.callback = callback;
	}

	public void setInviteCodes(String[] inviteCodes) {
		this.inviteCodes = inviteCodes;
	}
}
