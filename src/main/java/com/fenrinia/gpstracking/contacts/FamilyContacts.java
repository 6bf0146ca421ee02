package com.fenrinia.gpstracking.contacts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.general.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts this device invited: the "invitedContactsSlots" that SendInviteScreen keeps, each
 * invited phone found in the address book.
 */
public final class FamilyContacts {

    public FamilyContacts(Activity activity, Object invitee) {
    }

    public List<FamilyContact> getContacts(Context context, SettingsStore settings) {
        List<FamilyContact> contacts = new ArrayList<>();
        String slots = settings.getValue("invitedContactsSlots");
        if (TextUtils.isEmpty(slots)) return contacts;
        try {
            JSONArray items = new JSONArray(slots);
            for (int i = 0; i < items.length(); i++) {
                String phone = items.getJSONObject(i).optString("destPhone");
                Integer id = TextUtils.isEmpty(phone) ? null : AppUtils.getContactIdByPhone(context, phone);
                if (id != null) {
                    contacts.add(new FamilyContact(id.longValue()));
                }
            }
        } catch (Exception e) {
            Logger.error(FamilyContacts.class.getName(), "getContacts(): " + e.getMessage());
        }
        return contacts;
    }

    /** The answer of the contact screen started for an invite (request 3): logged. */
    public static void onContactResult(int result) {
        Logger.info(FamilyContacts.class.getName(), "contact result " + result);
    }
}
