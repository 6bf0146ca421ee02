/*
 * Dialog button handler whose only action is closing the dialog; ToolbarManager attaches it to the
 * OK button of its notice dialogs.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final ToolbarManager toolbarManager;

	DismissClickListener(ToolbarManager toolbar) {
		this.toolbarManager = toolbar;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
