package com.brarinix.fenrinia.api.sync;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.AlertDao;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family's place and speed alerts. Pending rows (status n, d, e, i) go up and come back with
 * their server alertId; then the alerts changed since the last sync come down as "a" (or "d",
 * deleted), after the upload's answer is stored, in turn with the other runs. Message 37 runs the
 * alert notifier on the new set.
 */
public final class AlertsSync extends SyncTask {

    AlertsSync(Context context) {
        super(context);
        this.lastSyncKey = "alertsLastSyncTime";
    }

    private AlertDao dao() throws Exception {
        AlertDao dao = StoreFactory.getSettingsStore(context);
        dao.open();
        return dao;
    }

    @Override
    public void runSync() {
        runInTurn();
    }

    @Override
    protected void sync() {
        try {
            final AlertDao dao = dao();
            JSONArray pending = new JSONArray();
            Cursor cursor = dao.getPendingCursor();
            while (cursor != null && cursor.moveToNext()) {
                AlertConfig alert = dao.fromCursor(cursor);
                JSONObject item = new JSONObject();
                item.put("rowId", alert.getRowId());
                item.put("alertId", alert.getAlertId());
                item.put("status", alert.getStatus());
                item.put("type", alert.getType());
                item.put("data", alert.getJsonData());
                pending.put(item);
            }
            if (cursor != null) {
                cursor.close();
            }
            if (pending.length() > 0) {
                post("alerts", new DataHandler(37, 0) {
                    @Override
                    void onData(JSONObject data) throws Exception {
                        store(dao, data.getJSONArray("items"), true);
                    }
                }, "POST", "data", pending.toString());
            }
            String since = settings.getValue(lastSyncKey);
            post("alerts", new DataHandler(37, 0) {
                @Override
                void onData(JSONObject data) throws Exception {
                    store(dao, data.getJSONArray("items"), false);
                    settings.setValue(lastSyncKey, data.getString("syncTime"));
                }
            }, "GET", "since", since == null ? "0" : since);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "runSync(): " + e.getMessage());
        }
    }

    /** Our own uploads come back matched by their row; the others' by their alertId. */
    private static void store(AlertDao dao, JSONArray items, boolean own) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            AlertConfig alert = own ? dao.getById(item.getLong("rowId")) : dao.getByAlertId(item.getString("alertId"));
            alert.setAlertId(item.getString("alertId"));
            alert.setStatus("d".equals(item.optString("status")) ? "d" : "a");
            alert.setType(item.optString("type"));
            alert.setPayload(item.optJSONObject("data") == null ? new JSONObject() : item.getJSONObject("data"));
            dao.save(alert);
        }
    }
}
