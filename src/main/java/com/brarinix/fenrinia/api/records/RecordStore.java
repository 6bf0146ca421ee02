package com.brarinix.fenrinia.api.records;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;

import java.util.List;

/**
 * Local store of family messages.
 */
public interface RecordStore {
    /**
     * Returns the pending records of the store.
     *
     * @return A list of <code>com.brarinix.fenrinia.api.agenda.FamilyMessage</code> objects.
     */
    List<FamilyMessage> getRecords();

    /**
     * Returns the messages typed on this device that wait for the chat (status new).
     *
     * @return A list of <code>com.brarinix.fenrinia.api.agenda.FamilyMessage</code> objects.
     */
    List<FamilyMessage> getNewRecords();

    /**
     * Adds a record to the record store.
     *
     * @param record The message to save.
     */
    void addRecord(final FamilyMessage record);

    /**
     * Returns the number of pending records in the record store.
     *
     * @return Number of records.
     */
    int getCount();

    /**
     * Returns the number of unsent records.
     *
     * @return Number of records.
     */
    int getUnsentCount();

    /** The unseen messages: getCount's records. */
    default int getUnreadCount() {
        return getCount();
    }
}
