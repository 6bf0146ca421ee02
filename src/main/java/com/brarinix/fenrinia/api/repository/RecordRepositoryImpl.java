package com.brarinix.fenrinia.api.repository;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.AlertDao;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.sync.AlertsSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a storage repository, in order to reach independence of how data is stored
 */
final class RecordRepositoryImpl extends AlertRepository {

    private Context context;

    /**
     * Constructor
     * 
     * @param context
     */
    RecordRepositoryImpl(Context context) {
        this.context = context;
    }

    /**
     * Returns a matching AlertConfig record using the given label.
     * 
     * @param label the parameter to search the DB by
     * @return the found Record, or null if no records was found
     */
    @Override
    public AlertConfig findByName(String label) {
        // Each lookup fetches a DAO from the factory and opens it before querying. A factory
        // failure yields null here.
        AlertDao store = getDao();
        if (store == null) {
            return null;
        }
        store.open();
        AlertConfig foundAlert = store.getByAlertId(label);
        return foundAlert;
    }

    /**
     * Same lookup as findByName.
     */
    @Override
    public AlertConfig findByLabel(String label) {
        return findByName(label);
    }

    /**
     * Returns a specific record by Id.
     * 
     * @see #findAllMatching(String[])
     * @param id the id to search the record by
     * @return the found Record, or null
     */
    @Override
    public AlertConfig findById(long id) {
        AlertDao store = getDao();
        AlertConfig foundAlert = null;
        if (store == null) {
            return null;
        }
        store.open();
        foundAlert = store.getById(id);
        return foundAlert;
    }

    @Override
    public final Cursor queryCursor(String[] selection) {
        Cursor cursor;
        AlertDao store = getDao();
        // A factory failure returns a null cursor. The caller owns the returned cursor.
        if (store == null) {
            return null;
        }
        store.open();
        cursor = store.getActiveCursor(selection);
        return cursor;
    }

    /**
     * Return a list of active Records that match the 'selection' values.
     * 
     * @param selection the values to look for
     * @return the matching records
     */
    @Override
    public final List<AlertConfig> findAllMatching(String[] selection) {
        AlertDao store = getDao();
        List<AlertConfig> searchResults = new ArrayList<AlertConfig>();
        if (store == null) {
            return searchResults;
        }
        store.open();
        // The empty list created above is replaced, so the result is exactly what the DAO returns.
        searchResults = store.getActiveByTypes(selection);
        return searchResults;
    }

    /**
     * Return a list of Records that match the 'selection' values.
     * 
     * @param selection the values to look for
     * @return the matching records
     */
    @Override
    public final List<AlertConfig> findAllByColumns(String[] selection) {
        AlertDao store = getDao();
        List<AlertConfig> searchResults = new ArrayList<AlertConfig>();
        if (store == null) {
            return searchResults;
        }
        store.open();
        searchResults = store.getByTypes(selection);
        return searchResults;
    }

    /**
     * Get the latest created config of a given type
     * 
     * @param label the type to search
     * @return the latest created config
     */
    @Override
    public AlertConfig findByKey(String label) {
        AlertDao store = getDao();
        if (store == null) {
            return null;
        }
        store.open();
        // The DAO is checked for null, like findByName and findById.
        AlertConfig r = store.getLatestByType(label);
        return r;
    }

    /**
     * Convert cursor to an object stored in DB
     * 
     * @param existingCursor the cursor to transform to object
     * @return the Record using the cursor fields
     */
    @Override
    public final AlertConfig toRecord(Cursor existingCursor) {

        // Fetches a fresh DAO and does not open it before converting the cursor.
        AlertDao store = getDao();
        if (store == null) {
            return null;
        }
        return store.fromCursor(existingCursor);
    }

    /**
     * Returns all records contained in the DB table.
     * 
     * @return a list containing all the entities, or null if there are none
     */
    @Override
    public final List<AlertConfig> findAll() {

        AlertDao store = getDao();
        if (store == null) {
            return null;
        }
        store.open();
        List<AlertConfig> alertConfigs = store.getAll();
        // An empty table yields null, not an empty list, so callers must check for null.
        if (alertConfigs.size() == 0)
        {
            return null;
        }
        return alertConfigs;
    }

    /**
     * Returns all records read from the DAO's pending cursor.
     * 
     * @return a list containing the entities, or null if there are none
     */
    @Override
    public final List<AlertConfig> findAllRecords() {
        AlertDao store = getDao();
        if (store == null) {
            return null;
        }
        store.open();
        List<AlertConfig> result = new ArrayList<AlertConfig>();
        // A null cursor or a cursor with no rows both give null. The cursor is closed here once
        // every row has been read.
        Cursor cursor = store.getPendingCursor();
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(store.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Method to save and persist an entity into the database
     * 
     * @param config the entity Record to be saved
     * @return the value returned by the DAO, or -1 if the DAO is unavailable
     */
    @Override
    public final long save(AlertConfig config) {
        return saveWithFlush(config, false);
    }

    /**
     * Method to save and persist an entity into the database
     * 
     * @param config the entity Record to be saved
     * @param sync whether to flush after saving
     * @return the value returned by the DAO, or -1 if the DAO is unavailable
     */
    @Override
    public final long saveWithFlush(AlertConfig config, boolean sync) {
        // Returns -1 only when no DAO is available, and otherwise passes through whatever the
        // DAO's save returns.
        long r = -1;
        AlertDao store = getDao();

        if (store == null) {
            return -1;
        }
        store.open();
        r = store.save(config);

        if(sync) {
            // The flush happens after the save and fetches its own DAO.
            flush();
        }
        return r;

    }

    /**
     * Private method to fetch the alert DAO
     * 
     * @return DAO implementation object, using factory. Null if fails.
     */
    private AlertDao getDao() {
        AlertDao store = null;
        try {
            // Any factory exception is logged and turned into null. Callers that check for null
            // then return null, -1 or nothing.
            store = StoreFactory.getSettingsStore(context);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Could not get DAO from factory");
            return null;
        }
        return store;
    }

    /**
     * Runs the alerts sync. Errors are logged.
     */
    @Override
    public final void commit() {
        try {
            // prepare runs before runSync on the same syncer. Any exception, including a null
            // syncer, is logged and swallowed, so callers get no failure signal.
            AlertsSync syncer = SyncFactory.getDeviceSync(context);
            syncer.prepare();
            syncer.runSync();
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error: "+e.getMessage());
        }
    }

    /**
     * This method will call flush method from the database interface.
     */
    @Override
    public final void flush() {
        AlertDao store = getDao();
        if (store == null) {
            return;
        }
        store.open();
        store.flush();
    }

}
