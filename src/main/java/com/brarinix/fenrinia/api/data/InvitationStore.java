package com.brarinix.fenrinia.api.data;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.model.Invitation;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The invitations this device sent, newest last, one per phone; kept as JSON in the "invitations" setting. */
public final class InvitationStore {

    private final SettingsStore settings;

    private InvitationStore(Context context) {
        settings = SettingsStoreFactory.create(context);
    }

    public static InvitationStore getInstance(Context context) {
        return new InvitationStore(context);
    }

    public List<Invitation> getInvitations() {
        List<Invitation> list = new ArrayList<>();
        String text = settings.getValue("invitations");
        try {
            JSONArray items = new JSONArray(TextUtils.isEmpty(text) ? "[]" : text);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Invitation invitation = new Invitation();
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    invitation.put(key, item.getString(key));
                }
                list.add(invitation);
            }
        } catch (JSONException e) {
            settings.setValue("invitations", "[]");
        }
        return list;
    }

    /** Puts the invitation in place of any earlier one to the same phone. */
    public void add(Invitation invitation) {
        remove(invitation.get("destPhone"));
        List<Invitation> list = getInvitations();
        list.add(invitation);
        save(list);
    }

    public void remove(String phone) {
        List<Invitation> list = getInvitations();
        for (Iterator<Invitation> it = list.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(phone, it.next().get("destPhone"))) {
                it.remove();
            }
        }
        save(list);
    }

    private void save(List<Invitation> list) {
        JSONArray items = new JSONArray();
        for (Invitation invitation : list) {
            items.put(new JSONObject(invitation));
        }
        settings.setValue("invitations", items.toString());
    }
}
