/*
 * Wraps one run of the status sync as a Task: execute gets the status sync for the stored context
 * and calls runSync, logging any exception's message instead of passing it to the caller.
 */
package com.brarinix.fenrinia.api.task;

import android.content.Context;

import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Runs the status synchronization.
 * 
 * @hide
 */
public final class DataSyncTask implements Task {

	private Context context;

	DataSyncTask(Context context) {
		this.context = context;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brarinix.fenrinia.api.task.Task#execute()
	 */
	@Override
	public void execute() {
		try {
	    	SyncFactory.getStatusSync(context).runSync();
	    } catch (Exception e) {
	    	Logger.error(getClass().getName(), "Error: " + e.getMessage());
	    }
	}
}
