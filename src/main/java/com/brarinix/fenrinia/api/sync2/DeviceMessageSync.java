package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;

import java.util.List;

import org.json.JSONObject;

/** Messages between the family's devices ("msg" rows). */
public final class DeviceMessageSync extends NotificationContainer {

    public DeviceMessageSync(Context context) {
        super(context, "msg");
    }

    @Override
    public List<SyncEntity> getEntitiesToSend() {
        try {
            return store().getNewMessageNotifications();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A chat message (OutgoingMessage's data) is also shown in the chat, as received. The chat may
     * have brought it already: the family-message store keeps a stanza id once.
     */
    @Override
    protected void store(SyncEntity entity) throws Exception {
        super.store(entity);
        JSONObject data = entity.getData();
        if (!data.has("msg")) {
            return;
        }
        FamilyMessage message = new FamilyMessage();
        message.setStanzaId(data.optString("stanzaId", null));
        message.setTimestamp(entity.getCTime());
        message.setStatus("received");
        message.setDeviceIdFrom(data.optString("senderDeviceId", null));
        message.setDeviceIdTo(SettingsStoreFactory.create(context).getValue("deviceId"));
        message.setMessage(data.getString("msg"));
        RecordStoreFactory.create(context).addRecord(message);
    }
}
