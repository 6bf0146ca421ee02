/*
 * Stores control actions in the campaign_control_actions table, one row per control id and key.
 * save reuses the id of a row with the same control id and key. queryByControlId returns the
 * cursor that CampaignControlStore.loadActions walks, and fromCursor maps the current row.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class ControlActionDao extends TableStore {

    public ControlActionDao(Context context) {
        super(context);
        tableName = "campaign_control_actions";
    }

    /**
     * Save or update a record
     *
     * @param action
     * @return : ROWID of due item
     */
    public long save(ControlAction action) {
        // The lookup runs only for a non-null, non-negative control id. Otherwise the action's own
        // id, possibly null, decides the save.
        if (action.getControlId() != null && action.getControlId() >= 0) {
            long controlId = action.getControlId();
            // Example: control 7 with key url gives _controlId=7 AND _key = 'url', and a quote
            // inside the key is doubled.
            String key = String.valueOf(action.getKey()).replace("'", "''");
            // The key must equal the stored key exactly, including case.
            String where = "_controlId=" + controlId;
            where += " AND _key = '" + key + "' ";

            Cursor cursor = super.queryWhere(where);
            ControlAction item;
            if (cursor == null)
                item = new ControlAction();
            else {
                cursor.moveToFirst();
                item = fromCursor(cursor);
                cursor.close();
            }
            if (item.getId() != null)
                action.setId(item.getId());
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", action.getId());
        initialValues.put("_controlId", action.getControlId());
        initialValues.put("_key", action.getKey());
        initialValues.put("_value", action.getValue());

        // A null id is passed to saveOrUpdate as 0.
        if (action.getId() != null)
            return super.saveOrUpdate(initialValues, action.getId());

        return super.saveOrUpdate(initialValues, 0);
    }

    public Cursor queryByControlId(long control_id) {
        String where = "_controlId=" + control_id;
        return queryWhere(where);
    }

    public ControlAction fromCursor(Cursor cursor) {
        ControlAction action = new ControlAction();
        // With no rows the action keeps a null id, which save reads as no existing match.
        if (cursor.getCount() == 0)
            return action;

        action.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        action.setControlId(cursor.getLong(cursor.getColumnIndex("_controlId")));
        action.setKey(cursor.getString(cursor.getColumnIndex("_key")));
        action.setValue(cursor.getString(cursor.getColumnIndex("_value")));
        return action;
    }
}
