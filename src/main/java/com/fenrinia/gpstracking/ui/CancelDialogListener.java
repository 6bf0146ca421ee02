/*
 * Dismisses the delete confirmation dialog when its "no" button is tapped, so nothing is deleted.
 */
package com.fenrinia.gpstracking.ui;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final EditAgendaFragment fragment;

    CancelDialogListener(EditAgendaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
