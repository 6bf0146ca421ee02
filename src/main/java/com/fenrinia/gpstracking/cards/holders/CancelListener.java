/*
 * Negative-button handler for CallCard's delete confirmation: it only dismisses the dialog and
 * changes no data.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final CallCard callCard;

    CancelListener(CallCard callCard) {
        this.callCard = callCard;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
