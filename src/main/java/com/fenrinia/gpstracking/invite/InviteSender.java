package com.fenrinia.gpstracking.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;

/**
 * The family code dialog of the settings (FamilyCodeDialogPreference): shows the code that the
 * server gave this family ("familyCode" setting, stored by the account sync).
 */
public class InviteSender extends AlertDialog {

    public InviteSender(Context context, boolean showFamilyCode) {
        super(context);
        setTitle(R.string.preferences_family_code);
        if (showFamilyCode) {
            setMessage(SettingsStoreFactory.create(context).getValue("familyCode"));
        }
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
