/*
 * Long-press handler that starts the Debug activity through the toolbar manager's context.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Intent;
import android.view.View;

import com.fenrinia.gpstracking.ui.Debug;

final class DebugLongClickListener implements View.OnLongClickListener {
	final ToolbarManager toolbarManager;

	DebugLongClickListener(ToolbarManager toolbar) {
		this.toolbarManager = toolbar;
	}

	@Override
	public boolean onLongClick(View v) {
		Intent intent = new Intent(v.getContext(), Debug.class);
		toolbarManager.context.startActivity(intent);
		// Returning false leaves the long press unconsumed for other handling.
		return false;
	}
}
