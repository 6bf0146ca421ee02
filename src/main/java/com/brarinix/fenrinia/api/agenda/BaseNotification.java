/*
 * Holds one notification record: the column values of a table row (row id, foreign id, sync
 * status, three int times and an event kind) plus a JSON object that subclasses read and write key
 * by key. Each field is public and also has a plain getter and setter. getJson hands back the
 * stored object itself, so changes made through that reference land directly in this record.
 */
package com.brarinix.fenrinia.api.agenda;

import org.json.JSONObject;

public class BaseNotification extends RecordBase {

    public String eventKind;
    public long rowId;
    public String foreignId;
    public String status;
    public int syncTime;
    public int timestamp;
    public int cTime;
    public JSONObject json;


    /**
     * A fresh record has row id 0, which the storage code treats as not yet saved. It also starts
     * with zero times, an empty event kind, and a null foreign id, status and JSON object.
     */
    public BaseNotification() {
        rowId = 0;
        syncTime = 0;
        timestamp = 0;
        cTime = 0;
        eventKind = "";
        foreignId = null;
        status = null;
    }

    /**
     * getEventKind
     *
     * @return String
     */
    public String getEventKind() {
        return eventKind;
    }

    /**
     * setEventKind
     *
     * @param eventKind String
     */
    public void setEventKind(String eventKind) {
        this.eventKind = eventKind;
    }

    /**
     * getRowId
     *
     * @return long
     */
    public long getRowId() {
        return rowId;
    }

    /**
     * setRowId
     *
     * @param rowId long
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getForeignId() {
        return foreignId;
    }

    /**
     * setForeignId
     *
     * @param foreignId String
     */
    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    /**
     * getStatus
     *
     * @return String
     */
    public String getStatus() {
        return status;
    }

    /**
     * setStatus
     *
     * @param status String
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * getSyncTime
     *
     * @return int
     */
    public int getSyncTime() {
        return syncTime;
    }

    /**
     * setSyncTime
     *
     * @param syncTime int
     */
    public void setSyncTime(int syncTime) {
        this.syncTime = syncTime;
    }


    public int getTimestamp() {
        return timestamp;
    }

    /**
     * setTimestamp
     *
     * @param timestamp int
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * getCTime
     *
     * @return int
     */
    public int getCTime() {
        return cTime;
    }

    /**
     * setCTime
     *
     * @param ctime int
     */
    public void setCTime(int ctime) {
        this.cTime = ctime;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Same as setCTime; the creation time is the cTime field.
     */
    public void setCreationTime(int ctime) {
        setCTime(ctime);
    }
}
