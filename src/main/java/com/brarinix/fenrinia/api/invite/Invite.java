package com.brarinix.fenrinia.api.invite;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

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

    /** The user makes a new account instead: the family code of a store invitation is not used. */
    public static void clear(Context context) {
        SettingsStoreFactory.create(context).setValue("gPlayFamilyCode", "");
    }
}
