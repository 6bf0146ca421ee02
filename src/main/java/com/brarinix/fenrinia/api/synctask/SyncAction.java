package com.brarinix.fenrinia.api.synctask;

/**
 * Single unit of work; execute takes no input and returns nothing.
 */
public interface SyncAction {
    void execute();
}
