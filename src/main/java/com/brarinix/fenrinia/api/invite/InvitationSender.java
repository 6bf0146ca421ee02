package com.brarinix.fenrinia.api.invite;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarinix.fenrinia.api.account.PhoneInviter;
import com.brarinix.fenrinia.api.data.InvitationStore;
import com.brarinix.fenrinia.api.http.BaseSyncClient;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.model.Invitation;
import com.brarinix.fenrinia.api.util.UserProfiles;

/**
 * Sends SMS invitations through PhoneInviter and keeps those sent in InvitationStore; asks the
 * phone validator for the invitations waiting for a phone. Results go to the handler: 1 invite
 * not sent, 2 invitations loaded (checkInvitations: the reply text as "response"), 4 invite sent.
 */
public final class InvitationSender extends BaseSyncClient {

    private Handler handler;

    public InvitationSender(Context context) {
        super(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void sendInvite(final String phone, final String profile, final String name, final String countryCode) {
        final String fromName = DeviceManager.getInstance(context).getDevice().getName();
        new PhoneInviter.Builder(context).setPhoneNumber(phone).setFromName(fromName)
                .setProfile("admin".equalsIgnoreCase(profile) ? UserProfiles.Profile.ADMIN : UserProfiles.Profile.CHILD)
                .setListener(new PhoneInviter.InviteListener() {
                    public void onInviteSent() {
                        Invitation invitation = new Invitation();
                        invitation.put("destPhone", phone);
                        invitation.put("destProfile", profile);
                        invitation.put("destName", name);
                        invitation.put("destCountryCode", countryCode);
                        InvitationStore.getInstance(context).add(invitation);
                        send(4, null);
                    }

                    public void onInviteFailed() {
                        send(1, null);
                    }
                }).build().sendInvite();
    }

    public void refreshInvites() {
        send(2, null);
    }

    public void removeInvite(String phone) {
        InvitationStore.getInstance(context).remove(phone);
        send(2, null);
    }

    public void checkInvitations(String phoneNumber) {
        postData("phoneValidatorURL", new Response.Listener<String>() {
            public void onResponse(String response) {
                send(2, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                send(1, null);
            }
        }, "act", "checkInvitations", "phoneNumber", phoneNumber);
    }

    private void send(int what, String response) {
        if (handler == null) return;
        Message message = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString("response", response);
        message.setData(data);
        handler.sendMessage(message);
    }
}
