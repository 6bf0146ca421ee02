package com.brarinix.fenrinia.api.repository;

import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.AlertConfig;

import java.util.List;

/**
 * Interface for retrieving and saving records to the DB
 */
public interface RecordRepository {

    /**
     * Return a single, specific AlertConfig by id param
     * 
     * @param id the id to search the record by
     * @return the Record, or null if none was found
     */
    public AlertConfig findById(long id);

    /**
     * Return all records read from the DAO's pending cursor
     * 
     * @return a list of records, or null if there are none
     */
    public List<AlertConfig> findAllRecords();

    /**
     * Return a Cursor of all active records, searching the DB using the given selection
     * 
     * @param selection the values to search for in the DB
     * @return Cursor results
     */
    public Cursor queryCursor(String selection[]);

    /**
     * Return all records
     * 
     * @return a list of records, or null if there are none
     */
    public List<AlertConfig> findAll();

    /**
     * Get the latest created config of a given type
     * 
     * @param label the type to search
     * @return the latest created config
     */
    public AlertConfig findByKey(String label);

    /**
     * Finds all alertconfigs by the given selection
     * 
     * @param selection the values to search by
     * @return all matching alert configs
     */
    public List<AlertConfig> findAllByColumns(String[] selection);

    /**
     * Return all active records matching the selection fields
     * 
     * @param selection the values to search by
     * @see com.brarinix.fenrinia.api.agenda.AlertDao
     * @return all matching active records
     */
    public List<AlertConfig> findAllMatching(String[] selection);

    /**
     * Return a single, specific record by label name
     * 
     * @param label the label to search the record by
     * @return the Record, or null if none was found
     */
    public AlertConfig findByName(String label);

    /**
     * Return a single, specific record by label name
     * 
     * @param label the label to search the record by
     * @return the Record, or null if none was found
     */
    public AlertConfig findByLabel(String label);

    /**
     * Save a record
     * 
     * @param record the Record to be saved
     * @return long represeting the new entity id
     */
    public long save(AlertConfig record);

    /**
     * Returns an Record object by parsing the respective DB record.
     * 
     * @param cursor the cursor, casted as Cursor
     * @return the casted Record
     */
    public AlertConfig toRecord(Cursor cursor);

    /**
     * call method to flush all database
     */
    public void flush();
    
    /**
     * Save with possible flush
     * @param record the record
     * @param sync whether to flush after saving
     * @return the id of the record
     */
    public long saveWithFlush(AlertConfig record, boolean sync);

    /**
     * Runs the alerts sync
     */
    public void commit();

    // The names other callers use for the members above.
    default AlertConfig getAlert(Long id) {
        return findById(id);
    }

    default AlertConfig getAlertById(String alertId) {
        return findByName(alertId);
    }

    default List<AlertConfig> getAlerts() {
        return findAll();
    }

    default List<AlertConfig> getAlertsByTypes(String[] types) {
        return findAllMatching(types);
    }

    default long save(AlertConfig record, boolean sync) {
        return saveWithFlush(record, sync);
    }

    default void sync() {
        commit();
    }

    default void synchronize() {
        commit();
    }
}
