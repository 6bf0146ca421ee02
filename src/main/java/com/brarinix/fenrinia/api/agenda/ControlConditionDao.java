/*
 * Stores control conditions in the campaign_control_exceptions table, one row per control id and
 * key. save reuses the id of a row with the same control id and key. queryByControlId returns the
 * cursor that CampaignControlStore.loadConditions walks, and fromCursor maps the current row.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class ControlConditionDao extends TableStore {

    public ControlConditionDao(Context context) {
        super(context);
        tableName = "campaign_control_exceptions";
    }

    /**
     * Save or update a record
     *
     * @param exception
     * @return : ROWID of due item
     */
    public long save(ControlCondition exception) {

        // The lookup runs only for a non-null, non-negative control id. Otherwise the condition's
        // own id, possibly null, decides the save.
        if (exception.getControlId() != null && exception.getControlId() >= 0) {
            long controlId = exception.getControlId();
            String key = String.valueOf(exception.getKey()).replace("'", "''");
            // Example: control 7 with key maxNumberToShow gives _controlId=7 AND _key =
            // 'maxNumberToShow', and a quote inside the key is doubled.
            String where = "_controlId=" + controlId;
            where += " AND _key = '" + key + "' ";

            Cursor cursor = super.queryWhere(where);
            ControlCondition item;
            if (cursor == null)
                item = new ControlCondition();
            else {
                cursor.moveToFirst();
                item = fromCursor(cursor);
                cursor.close();
            }
            if (item.getId() != null)
                exception.setId(item.getId());
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", exception.getId());
        initialValues.put("_controlId", exception.getControlId());
        initialValues.put("_key", exception.getKey());
        initialValues.put("_value", exception.getValue());

        // A null id is passed to saveOrUpdate as 0.
        if (exception.getId() != null)
            return super.saveOrUpdate(initialValues, exception.getId());

        return super.saveOrUpdate(initialValues, 0);
    }

    public Cursor queryByControlId(long control_id) {
        String where = "_controlId=" + control_id;
        return queryWhere(where);
    }

    public ControlCondition fromCursor(Cursor cursor) {
        ControlCondition exception = new ControlCondition();
        // With no rows the condition keeps a null id, which save reads as no existing match.
        if (cursor.getCount() == 0)
            return exception;

        exception.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        exception.setControlId(cursor.getLong(cursor.getColumnIndex("_controlId")));
        exception.setKey(cursor.getString(cursor.getColumnIndex("_key")));
        exception.setValue(cursor.getString(cursor.getColumnIndex("_value")));
        return exception;
    }
}
