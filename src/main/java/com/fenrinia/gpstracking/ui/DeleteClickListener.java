/*
 * Opens a confirmation dialog when the delete button is tapped. "Yes" runs DeleteConfirmListener
 * and "no" runs CancelDialogListener, and both get the same fragment. The fragment's context
 * supplies the dialog and its strings.
 */
package com.fenrinia.gpstracking.ui;

import android.app.AlertDialog;
import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final EditAgendaFragment fragment;

    DeleteClickListener(EditAgendaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The dialog and its texts come from the fragment's context field, so onCreateView must
        // have set it before any tap.
        AlertDialog create = new AlertDialog.Builder(this.fragment.context).create();
        create.requestWindowFeature(1);
        create.setMessage(this.fragment.context.getResources().getString(com.fenrinia.gpstracking.R.string.confirm_delete_notification));
        create.setButton(-1, this.fragment.context.getResources().getString(com.fenrinia.gpstracking.R.string.yes), new DeleteConfirmListener(this.fragment));
        create.setButton(-2, this.fragment.context.getResources().getString(com.fenrinia.gpstracking.R.string.no), new CancelDialogListener(this.fragment));
        create.show();
    }
}
