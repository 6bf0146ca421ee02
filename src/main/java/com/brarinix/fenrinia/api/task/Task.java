package com.brarinix.fenrinia.api.task;

/**
 * A task that can be run.
 * 
 * @hide
 *
 */
public interface Task {

	/**
	 * Run the task
	 */
	void execute();

}
