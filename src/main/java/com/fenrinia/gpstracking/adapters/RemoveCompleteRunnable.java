/*
 * Posted 200 ms after a word is deleted, it runs the adapter's onItemRemoved callback when one was
 * given.
 */
package com.fenrinia.gpstracking.adapters;

final class RemoveCompleteRunnable implements Runnable {
	
	final DirtyWordsAdapter adapter;
	
	RemoveCompleteRunnable(DirtyWordsAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void run() {
		if(adapter.onItemRemoved != null) {
			adapter.onItemRemoved.run();
		}
	}
}
