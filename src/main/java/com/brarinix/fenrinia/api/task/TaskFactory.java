package com.brarinix.fenrinia.api.task;

import android.content.Context;

/**
 * Create task instances.
 * 
 * @hide
 *
 */
public final class TaskFactory {
	
	/**
	 * Create a new DataSyncTask instance.
	 * @param context context
	 * @return DataSyncTask
	 */
	public static Task create(Context context) {
		// Every call returns a new DataSyncTask.
		return new DataSyncTask(context);	
	}
}
