/*
 * Reads and writes alert rows in the alerts table through the TableStore helpers, turning each row
 * into an AlertConfig and back. save may look up an existing row by alert id before it hands the
 * values to saveOrUpdate. The list methods walk a cursor from a query helper and map each row with
 * the shared fromCursor. Type filters are built as quoted SQL text with single quotes doubled,
 * then joined to fixed status sets: getActiveCursor uses n, a, e and q, and getPendingCursor uses
 * n, d, e and i.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.data.providers.AlertsContract;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlertDao extends TableStore {

    AlertDao(Context context) {
        super(context);
        // The table name and notify URI are set on inherited TableStore fields after
        // super(context), so they are in place before any query or save below runs.
        tableName = "alerts";
        notifyUri = new AlertsContract(context).getContentUri();
    }

    /**
     * Save or update a record
     *
     * @param alert
     * @return : ROWID of due item
     */
    public long save(AlertConfig alert) {
        // For any status other than n or q (case ignored), an existing row with the same alert id
        // lends its row id, so saving that alert id again reuses that row instead of the caller's
        // row id. For n and q the caller's row id is passed on unchanged.
        if (!alert.getStatus().equalsIgnoreCase("n") && !alert.getStatus().equalsIgnoreCase("q")) {
            AlertConfig item = getByAlertId(alert.getAlertId());
            if (item.getRowId() > 0)
                alert.setRowId(item.getRowId());
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("_alertId", alert.getAlertId());
        initialValues.put("_status", alert.getStatus());
        initialValues.put("_type", alert.getType());
        // The JSON object is stored as its text form; fromCursor parses it back and sets it as the
        // payload.
        initialValues.put("_jsonData", alert.getJsonData().toString());
        initialValues.put("_syncTime", alert.getSyncTime());
        initialValues.put("_is_triggered", alert.getIsTriggered());
        // saveOrUpdate receives the row id chosen above together with the column values.
        return super.saveOrUpdate(initialValues, alert.getRowId());
    }

    public AlertConfig getByAlertId(String alertId) {
        // Single quotes in the id are doubled so the value stays one SQL string literal: o'k
        // becomes _alertId='o''k'. String.valueOf turns a null id into the text null.
        Cursor cursor = queryWhere("_alertId='" + String.valueOf(alertId).replace("'", "''") + "'");
        if (cursor == null) return new AlertConfig();
        // When nothing matches, moveToFirst fails and fromCursor sees a count of zero, so it
        // returns an empty AlertConfig. With several matches only the first row is read.
        cursor.moveToFirst();
        AlertConfig alert = fromCursor(cursor);
        cursor.close();
        return alert;
    }

    public AlertConfig getById(long rowId) {
        Cursor cursor = queryById(rowId);
        if (cursor == null) return new AlertConfig();
        AlertConfig alert = fromCursor(cursor);
        cursor.close();
        return alert;
    }

    public List<AlertConfig> getAll() {
        List<AlertConfig> alertList = new ArrayList<AlertConfig>();
        Cursor cursor = queryAll();

        // A null cursor and an empty result both yield an empty list, never null; only a non-null
        // cursor is closed.
        if (cursor == null) {
            return alertList;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return alertList;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AlertConfig alert = fromCursor(cursor);
            alertList.add(alert);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return alertList;
    }

    /**
     * Get the list of active alerts based on a specific input field
     */
    public List<AlertConfig> getActiveByTypes(String[] types) {
        List<AlertConfig> alerts = new ArrayList<AlertConfig>();
        // Null types means no type filter, so every alert in an active status is returned.
        Cursor cursor = getActiveCursor(types);
        if (cursor == null) {
            return alerts;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return alerts;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AlertConfig alert = fromCursor(cursor);
            alerts.add(alert);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return alerts;
    }

    public Cursor getActiveCursor(String[] types) {
        // Example: types {"a","b"} give _type IN ('a', 'b') AND (_status = 'n' OR _status = 'a' OR
        // _status = 'e' OR _status = 'q' ). The counter i is the 1-based position, so no separator
        // follows the last type.
        StringBuilder typeClause = new StringBuilder();
        if (types != null) {
            typeClause.append("_type IN (");
            int i = 1;
            for (String type : types) {
                typeClause.append("'" + String.valueOf(type).replace("'", "''") + "'");
                if (types.length != i) // more types follow
                {
                    typeClause.append(", ");
                }
                i++;
            }
            typeClause.append(") AND ");
            Logger.debug(getClass().getName(), "AlertsDAO - getActiveAlertsCursor() - typeClause: " + typeClause.toString());
        }

        // With null types the clause is only the status test.
        String clause = typeClause.toString();
        clause += "(_status = 'n' OR _status = 'a'" +
                " OR _status = 'e' OR _status = 'q' " + ")";
        return queryRecords(null, clause, null, null, null, null);

    }

    /**
     * Get all the alerts based on specific input field
     */
    public List<AlertConfig> getByTypes(String[] types) {
        List<AlertConfig> alerts = new ArrayList<AlertConfig>();
        Cursor cursor = getTypeCursor(types);
        if (cursor == null) {
            return alerts;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return alerts;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AlertConfig alert = fromCursor(cursor);
            alerts.add(alert);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return alerts;
    }

    /**
     * Builds the same IN list as getActiveCursor but with no status test; null types give an empty
     * selection string.
     */
    private Cursor getTypeCursor(String[] types) {
        StringBuilder typeClause = new StringBuilder();
        if (types != null) {
            typeClause.append("_type IN (");
            int i = 1;
            for (String type : types) {
                typeClause.append("'" + String.valueOf(type).replace("'", "''") + "'");
                if (types.length != i) // more types follow
                {
                    typeClause.append(", ");
                }
                i++;
            }
            typeClause.append(")  ");
        }

        return queryRecords(null, typeClause.toString(), null, null, null, null);
    }

    public Cursor getPendingCursor() {
        StringBuilder pendingClause = new StringBuilder();

        // The pending statuses are n, d, e and i. n and e are also in the active set, while d and
        // i appear only here.
        pendingClause.append("_status = 'n' OR ");
        pendingClause.append("_status = 'd' OR ");
        pendingClause.append("_status = 'e' OR ");
        pendingClause.append("_status = 'i'");
        return queryRecords(null, pendingClause.toString(), null, null, null, null);

    }

    public AlertConfig fromCursor(Cursor cursor) {
        AlertConfig alert = new AlertConfig();
        // A zero-count cursor gives an empty AlertConfig, which getByAlertId relies on when no row
        // matches. Otherwise the row at the cursor's current position is read, so callers must
        // position the cursor first.
        if (cursor.getCount() == 0)
            return alert;

        alert.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        alert.setAlertId(cursor.getString(cursor.getColumnIndex("_alertId")));
        alert.setStatus(cursor.getString(cursor.getColumnIndex("_status")));
        alert.setType(cursor.getString(cursor.getColumnIndex("_type")));
        // _syncTime is stored through setStartPos and _is_triggered through setEndPos, and both
        // are read as ints.
        alert.setStartPos(cursor.getInt(cursor.getColumnIndex("_syncTime")));
        alert.setEndPos(cursor.getInt(cursor.getColumnIndex("_is_triggered")));

        // A malformed _jsonData string is logged and the payload is left unset, so the rest of the
        // row is still returned.
        try {
            String payload = cursor.getString(cursor.getColumnIndex("_jsonData"));
            JSONObject jsonObject = new JSONObject(payload);
            alert.setPayload(jsonObject);
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "Could not convert string to json data: " + e.getMessage());
        }

        return alert;
    }

    /**
     * Sorting by _id descending with a limit of 1 picks the row with the highest _id for that
     * type. When none exists the result is null, unlike the getters above, which return an empty
     * AlertConfig.
     */
    public AlertConfig getLatestByType(String type) {
        String selection = "_type = '" + String.valueOf(type).replace("'", "''") + "'";
        String sortOrder = "_id desc ";
        AlertConfig alert = null;
        Cursor cursor = queryRecords(null, selection, null, null, sortOrder, "1");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            alert = fromCursor(cursor);
        }
        cursor.close();
        return alert;
    }
}
