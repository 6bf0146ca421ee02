package com.brarinix.fenrinia.api.sync2;

import android.content.Context;

import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of device communication: a local row id, its creation time, status, type (which
 * container owns it) and its JSON payload. toJson() is what goes to the server; fromJson reads an
 * item back, without the sender's local id.
 */
public class SyncEntity {

    protected Context context;
    private long id;
    private int cTime;
    private String status;
    private String type;
    private JSONObject data = new JSONObject();

    public SyncEntity(Context context) {
        this.context = context;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCTime() {
        return cTime;
    }

    public void setCTime(int cTime) {
        this.cTime = cTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    /** Text that is not a JSON object leaves an empty payload. */
    public void setJsonData(String json) {
        try {
            data = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "Bad JSON data: " + e.getMessage());
            data = new JSONObject();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("cTime", cTime);
            json.put("data", data);
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "toJson(): " + e.getMessage());
        }
        return json;
    }

    static SyncEntity fromJson(Context context, JSONObject json) {
        SyncEntity entity = new SyncEntity(context);
        entity.setType(json.optString("type", null));
        entity.setCTime(json.optInt("cTime"));
        JSONObject data = json.optJSONObject("data");
        entity.setJsonData(data == null ? null : data.toString());
        return entity;
    }
}
