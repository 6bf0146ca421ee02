package com.brarinix.fenrinia.api.messages;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync2.SyncEntity;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message that goes to the family through the server (MessageSender): a "msg" item of the
 * device communications. Its data holds the text ("msg"), the sender ("senderDeviceId"), the
 * target device ("targetId", -1 for the whole family), where it was written ("lat", "lon", when
 * known) and the stanza id that the same message carries in the chat ("stanzaId"), by which a
 * device that gets it both ways keeps it once.
 */
public final class OutgoingMessage {

    private final Context context;
    private String text;
    private int targetId = -1;
    private LatLng location;
    private String stanzaId;

    public OutgoingMessage(Context context) {
        this.context = context;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    /** Null when the device has no position. */
    public void setLocation(LatLng location) {
        this.location = location;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    /** The item as the device communications queue it: status new, sent with the next sync. */
    public SyncEntity toEntity() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("msg", text);
        data.put("senderDeviceId", SettingsStoreFactory.create(context).getValue("deviceId"));
        data.put("targetId", targetId);
        data.put("stanzaId", stanzaId);
        if (location != null) {
            data.put("lat", location.latitude);
            data.put("lon", location.longitude);
        }
        SyncEntity entity = new SyncEntity(context);
        entity.setType("msg");
        entity.setStatus("new");
        entity.setJsonData(data.toString());
        return entity;
    }
}
