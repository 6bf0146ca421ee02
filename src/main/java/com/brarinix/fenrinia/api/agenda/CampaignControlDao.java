/*
 * Stores campaign controls in the campaign_control table and matches an existing row by its
 * foreign id, so saving the same foreign id again reuses that row. save writes the row id back
 * onto the CampaignControlStore. That store's saveEvents, saveActions and saveConditions then use
 * the id as the owner of their child rows. getAll maps every row through fromCursor.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class CampaignControlDao extends TableStore {
    private Context context;

    public CampaignControlDao(Context context) {
        super(context);
        // The base class's context is kept so fromCursor can build CampaignControlStore objects
        // that later load their own child rows.
        this.context = super.context;
        tableName = "campaign_control";
    }

    /**
     * Save or update a record
     *
     * @param control
     * @return : ROWID of due item
     */
    public Long save(CampaignControlStore control) {
        // An existing row is found by an exact match on the foreign id.
        if (!TextUtils.isEmpty(control.getForeignId())) {
            String remoteId = String.valueOf(control.getForeignId()).replace("'", "''");
            String where = "_foreignId = '" + remoteId + "'";

            Cursor cursor = queryWhere(where);
            CampaignControlStore item;
            if (cursor == null)
                item = new CampaignControlStore(context);
            else {
                cursor.moveToFirst();
                item = fromCursor(cursor);
                cursor.close();
            }

            // A match lends its id. When no row matches, fromCursor returns a store whose id is
            // null, and the caller's id stays as it was.
            if (item.getId() != null && item.getId() >= 0)
                control.setId(item.getId());
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", control.getId());
        // String.valueOf turns a null foreign id into the text null, so this column is never
        // written as SQL NULL.
        initialValues.put("_foreignId", String.valueOf(control.getForeignId()));
        initialValues.put("_cTime", control.getCreationTime());

        Long result;
        if (control.getId() != null)
            result = super.saveOrUpdate(initialValues, control.getId());
        else
            result = super.saveOrUpdate(initialValues, 0);

        // Writing the id back is what lets the store's save and load methods link child rows to
        // this control.
        control.setId(result);
        return result;
    }

    private CampaignControlStore fromCursor(Cursor cursor) {
        CampaignControlStore control = new CampaignControlStore(context);
        if (cursor.getCount() == 0)
            return control;

        control.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        control.setForeignId(cursor.getString(cursor.getColumnIndex("_foreignId")));
        control.setCreationTime(cursor.getInt(cursor.getColumnIndex("_cTime")));
        return control;
    }

    public List<CampaignControlStore> getAll() {
        List<CampaignControlStore> controls = new ArrayList<CampaignControlStore>();

        Cursor cursor = queryAll();

        if (cursor == null) {
            return controls;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return controls;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CampaignControlStore item = fromCursor(cursor);
            controls.add(item);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return controls;
    }

}
