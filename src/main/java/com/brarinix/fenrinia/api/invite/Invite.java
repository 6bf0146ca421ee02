package com.brarinix.fenrinia.api.invite;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.invites.InviteInfo;

import java.io.Serializable;

/**
 * An invitation into a family, as the invite screens show it: who sent it, and the code and
 * token that InviteInfo validates.
 */
public final class Invite implements Serializable {
    public String name, phoneNumber, email, photoUrl, code, token;

    public String getName() {
        return name;
    }

    /** The e-mail, else the phone number. */
    public String getAddress() {
        return TextUtils.isEmpty(email) ? phoneNumber : email;
    }

    /** InviteInfo for this invite. */
    public Intent toInfoIntent(Context context) {
        return new Intent(context, InviteInfo.class).putExtra("destName", name).putExtra("invitePhoneNumber", phoneNumber)
                .putExtra("inviteEmail", email).putExtra("invitePhotoUrl", photoUrl).putExtra("inviteCode", code)
                .putExtra("inviteToken", token);
    }

    /** The user makes a new account instead: the family code of a store invitation is not used. */
    public static void clear() {
        ZmApplication.getSettings().setValue("gPlayFamilyCode", "");
    }
}
