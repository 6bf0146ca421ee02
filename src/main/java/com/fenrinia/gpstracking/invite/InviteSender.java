package com.fenrinia.gpstracking.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;

/**
 * The family code dialog. In the settings (FamilyCodeDialogPreference) it shows the code that the
 * server gave this family ("familyCode" setting, stored by the account sync); at sign-up
 * (LoginMethodActivity) the user types the code of the family to join, handed to the callback.
 */
public class InviteSender extends AlertDialog {

    public interface InviteCallback {
        void onCodeEntered(String code);
    }

    private InviteCallback callback;
    private String[] inviteCodes;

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

    public void setCallback(InviteCallback callback) {
        this.callback = callback;
    }

    public void setInviteCodes(String[] inviteCodes) {
        this.inviteCodes = inviteCodes;
    }
}
