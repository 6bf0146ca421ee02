package com.fenrinia.gpstracking.cards.holders;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.fenrinia.gpstracking.R;

/**
 * Positive-button handler. It hides the notification with the given id by setting status "h",
 * saves it, then shows a toast. findById must return a record for that id.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final CallCard callCard;
    final long id;

    DeleteConfirmListener(CallCard callCard, long id) {
        this.callCard = callCard;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Notification3 notification = this.callCard.adapter.getDataStore().findById(this.id);
        notification.setStatus("h");
        this.callCard.adapter.getDataStore().insertOrRefresh(notification, true);
        Toast.makeText(this.callCard.context, this.callCard.context.getString(R.string.card_deleted_succesfully), Toast.LENGTH_SHORT).show();
    }
}
