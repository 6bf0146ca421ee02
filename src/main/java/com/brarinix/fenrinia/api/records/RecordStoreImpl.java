package com.brarinix.fenrinia.api.records;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.agenda.FamilyMessageStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Record store backed by the family message DAO.
 */
public final class RecordStoreImpl implements RecordStore {

    private Context context;

    public RecordStoreImpl(final Context context) {
        this.context = context;
    }

    /**
     * Returns the number of pending records in the record store.
     *
     * @return Number of records, 0 when the store is not available.
     */
    @Override
    public int getCount() {
        // A new DAO is fetched from the factory on every call, and null means the factory threw.
        FamilyMessageStore store = getDao();
        if (store == null) {
            return 0;
        }

        // A null cursor counts as zero pending records.
        Cursor results = store.queryPendingMessages();
        if (results == null) {
            return 0;
        }

        return results.getCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUnsentCount() {
        FamilyMessageStore store = getDao();
        if (store == null) {
            return 0;
        }

        // Same as getCount, but counts the rows of the pending GCM query instead.
        Cursor results = store.queryPendingGcmMessages();
        if (results == null) {
            return 0;
        }

        return results.getCount();
    }

    /**
     * Returns the pending records of the store.
     *
     * @return A list of <code>com.brarinix.fenrinia.api.agenda.FamilyMessage</code> objects,
     * empty when the store is not available.
     */
    @Override
    public List<FamilyMessage> getRecords() {
        List<FamilyMessage> list = new ArrayList<FamilyMessage>();

        FamilyMessageStore store = getDao();
        if (store == null) {
            return list;
        }

        // The database is opened here and left open. When a store exists, the list comes straight
        // from the DAO, so the empty list above is returned only when the store is missing.
        store.openDatabase();

        return store.listPendingMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FamilyMessage> getNewRecords() {
        FamilyMessageStore store = getDao();
        if (store == null) {
            return new ArrayList<FamilyMessage>();
        }
        store.openDatabase();
        return store.listNewMessages();
    }

    /**
     * Adds a record to the record store.
     *
     * @param record The message to save.
     */
    @Override
    public void addRecord(final FamilyMessage record) {

        FamilyMessageStore store = getDao();

        // Open, save and close run in this order on the same DAO instance.
        store.openDatabase();
        store.saveMessage(record);
        store.closeDatabase();
    }

    /**
     * Returns an instance of the FamilyMessageStore.
     *
     * @return The store, or null when the factory fails.
     */
    private FamilyMessageStore getDao() {
        // A factory exception is logged and becomes null, which the callers above treat as an
        // unavailable store.
        try {
            return StoreFactory.getLocationStore(context);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Could not get DAO from factory");
        }

        return null;
    }

}
