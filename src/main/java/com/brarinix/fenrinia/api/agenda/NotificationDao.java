/*
 * Stores Notification3 records in the "notifications" table and reads them back. fromCursor turns
 * each row into a notification, and saveNotification turns each notification into column values.
 * Before saving, it looks for a matching row, first by the payload foreign id inside the stored
 * JSON and then by the foreign id column, so a matching notification reuses that row's id. The
 * single-letter _status values drive the queries: 'n' rows are fetched as new, 'q' rows are
 * requeued as 'n', and 'a' rows give the latest active time. Queries build their WHERE text
 * inline, doubling single quotes in caller strings.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.data.providers.NotificationsContract;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

public final class NotificationDao extends TableStore {

    /**
     * Package-private; sets the table name and the notify URI that the TableStore superclass works
     * with.
     */
    NotificationDao(Context ctx) {
        super(ctx);
        this.tableName = "notifications";
        this.notifyUri = new NotificationsContract(ctx).getContentUri();
    }

    /**
     * Get a notification by id
     *
     * @param rowId long
     * @return {@link Notification3} or a new instance
     */
    public Notification3 getNotificationById(long rowId) {
        // A null cursor yields a blank notification with row id 0 rather than null, so callers
        // test getRowId() instead of testing for null.
        Cursor c = this.queryById(rowId);

        if (c == null) {
            return new Notification3();
        }

        Notification3 notification = fromCursor(c);

        c.close();

        return notification;
    }

    public Notification3 findLatestByJsonData(String jsonString) {
        // The LIKE pattern matches the text anywhere in the stored JSON. Doubling quotes keeps it
        // one SQL literal, so it's becomes it''s inside the pattern. Rows come newest first by
        // _timestamp.
        String where = "_jsonData like '%%" + String.valueOf(jsonString).replace("'", "''") + "%%'";
        String order = "_timestamp desc";

        Cursor c = this.queryRecords(null, where, null, null, order, null);

        if (c == null) {
            return null;
        }

        c.moveToFirst();

        Notification3 notification = fromCursor(c);

        c.close();

        return notification;
    }

    public long saveNotification(Notification3 notification) {
        String payloadId = notification.getPayloadForeignId();
        Notification3 notificationOnDB = null;

        // findLatestMatchingJson gives null only when it gets no cursor. With no matching row it
        // returns a blank notification with row id 0, and the foreign-id lookup below runs then too.
        if (payloadId != null && !TextUtils.isEmpty(payloadId)) {
            notificationOnDB = findLatestMatchingJson(payloadId);
        }

        // Fall back to the latest stored notification with the same foreign id
        if (notificationOnDB == null || notificationOnDB.getRowId() <= 0) {
            // String.valueOf turns a null foreign id into the text null, so a notification without
            // one matches rows whose _foreignId is that literal text.
            String where = "_foreignId='" + String.valueOf(notification.getForeignId()).replace("'", "''") + "'";
            String order = "_timestamp desc";

            Cursor c = this.queryRecords(null, where, null, null, order, null);

            if (c == null) {
                notificationOnDB = new Notification3();
            } else {
                c.moveToFirst();
                notificationOnDB = fromCursor(c);
                c.close();
            }
        }

        // A notification without a row id takes the stored row id, so saveOrUpdate targets that
        // row. Otherwise, or with no match, the notification keeps whatever row id it had.
        if (notification.getRowId() <= 0 && notificationOnDB.getRowId() > 0) {
            notification.setRowId(notificationOnDB.getRowId());
        }

        // Creation and update times are filled from the current time only when unset (zero or
        // negative), so a notification read back from the table keeps its original cTime.
        if (notification.getCTime() <= 0) {
            notification.setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        }

        if (notification.getTimestamp() <= 0) {
            notification.setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        }

        // For example, eventType "" with no place key gives the event kind "device-messenger", and
        // eventType "alert" gives "alert"; severity "Panic" then overrides either one to "panic".
        if (TextUtils.isEmpty(notification.getEventType())) {
            notification.setEventKind(notification.getPlace());
        } else {
            notification.setEventKind(notification.getEventType());
        }

        if (!TextUtils.isEmpty(notification.getSeverity())) {
            if (notification.getSeverity().equalsIgnoreCase("panic")) {
                notification.setEventKind("panic");
            }
        }

        ContentValues values = new ContentValues();
        values.put("_foreignId", notification.getForeignId());
        values.put("_status", notification.getStatus());
        values.put("_timestamp", notification.getTimestamp());
        values.put("_syncTime", notification.getSyncTime());
        values.put("_cTime", notification.getCTime());
        values.put("_eventType", notification.getEventKind());
        // getJson() must be non-null by now, since toString is called on it.
        values.put("_jsonData", notification.getJson().toString());

        return super.saveOrUpdate(values, notification.getRowId());
    }

    @Override
    public void onVersion(int version) {
        // Deletes every row whose creation time is below the given number.
        String where = " _cTime < " + version;
        this.deleteRecords(where, null);
    }

    public int getLatestActiveTime() {
        String where = "_status = 'a'";
        String order = "_timestamp desc ";

        // The "1" is the LIMIT, so only the newest active row is read. Its _cTime, not its
        // _timestamp, is returned, and 0 when there is no such row.
        Cursor c = this.queryRecords(null, where, null, null, order, "1");

        if (c == null) {
            return 0;
        }

        if (c.getCount() == 0) {
            c.close();
            return 0;
        } else {
            c.moveToFirst();

            int lastActive = c.getInt(c.getColumnIndex("_cTime"));

            c.close();

            return lastActive;
        }
    }

    /**
     * Get the latest notification matching the jsonData like value
     *
     * @param jsonString String
     * @return {@link Notification3} or null
     */
    public Notification3 findLatestMatchingJson(String jsonString) {
        // Uses the same LIKE match and ordering as findLatestByJsonData. On an empty result,
        // fromCursor gives a notification with row id 0, which saveNotification treats as no
        // match.
        String where = "_jsonData like '%%" + String.valueOf(jsonString).replace("'", "''") + "%%'";
        String order = "_timestamp desc";

        Cursor c = this.queryRecords(null, where, null, null, order, null);

        if (c == null) {
            return null;
        }

        c.moveToFirst();

        Notification3 notification = fromCursor(c);

        c.close();

        return notification;
    }

    public List<Notification3> getAllNotifications() {
        // Oldest first, the reverse of the lookups above.
        String order = "_timestamp asc";
        Cursor c = this.queryRecords(null, null, null, null, order, null);

        return this.toList(c);
    }

    /**
     * Get all new notifications
     */
    public List<Notification3> getNewNotifications() {
        String where = "_status = 'n'";

        Cursor c = this.queryRecords(null, where, null, null, null, null);

        return this.toList(c);
    }

    public void requeueQueuedNotifications() {
        String where = "_status = 'q'";

        Cursor c = this.queryRecords(null, where, null, null, null, null);

        if (c == null) {
            return;
        }

        if (c.getCount() == 0) {
            c.close();
            return;
        }

        c.moveToFirst();

        Notification3 notification;

        // Each 'q' row is rewritten with status 'n' through saveNotification, so
        // getNewNotifications picks it up afterwards.
        while (!c.isAfterLast()) {
            notification = fromCursor(c);
            // Saving through saveNotification recomputes the event kind; the row id read here
            // keeps the update on the row that was read.
            notification.setStatus("n");
            saveNotification(notification);
            c.moveToNext();
        }

        c.close();

    }

    /**
     * Takes ownership of the cursor and closes it on every path except a null one; a null or empty
     * cursor gives an empty list.
     */
    private List<Notification3> toList(Cursor c) {
        List<Notification3> list = new ArrayList<Notification3>();

        if (c == null) {
            return list;
        }

        if (c.getCount() == 0) {
            c.close();
            return list;
        }

        c.moveToFirst();

        while (!c.isAfterLast()) {
            list.add(fromCursor(c));

            c.moveToNext();
        }

        c.close();

        return list;
    }

    /**
     * Reads the row at the cursor's current position, so callers must move the cursor first. An
     * empty cursor gives a blank notification, and a _jsonData that fails to parse is logged and
     * leaves the JSON null.
     */
    public Notification3 fromCursor(Cursor c) {
        Notification3 notif = new Notification3();

        if (c.getCount() == 0) {
            return notif;
        }

        notif.setRowId(c.getLong(c.getColumnIndex("_id")));
        notif.setSyncTime(c.getInt(c.getColumnIndex("_syncTime")));
        notif.setCTime(c.getInt(c.getColumnIndex("_cTime")));
        notif.setTimestamp(c.getInt(c.getColumnIndex("_timestamp")));
        notif.setStatus(c.getString(c.getColumnIndex("_status")));
        notif.setForeignId(c.getString(c.getColumnIndex("_foreignId")));

        try {
            String jsonData = c.getString(c.getColumnIndex("_jsonData"));
            JSONObject obj = new JSONObject(jsonData);
            notif.setJson(obj);

        } catch (JSONException e) {
            Logger.warning(this.getClass().getName(), "Could not convert string to json data: " + e.getMessage());
        }

        return notif;
    }

    /**
     * Get all notifications containing the string deviceJoinPermission
     */
    public List<Notification3> getDeviceJoinPermissionNotifications() {
        String where = "_jsonData like '%%deviceJoinPermission%%'";

        Cursor c = this.queryRecords(null, where, null, null, null, null);

        return this.toList(c);
    }

    public List<Notification3> getRealTimeActiveNotifications() {
        // Both conditions must hold: the JSON text contains realTimeInProgress and the status is
        // active.
        String where = "_jsonData like '%%realTimeInProgress%%' AND ";
        where += "_status = 'a'";

        Cursor c = this.queryRecords(null, where, null, null, null, null);

        return this.toList(c);
    }
}
