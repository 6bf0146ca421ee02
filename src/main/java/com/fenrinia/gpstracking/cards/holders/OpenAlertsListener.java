/*
 * Positive-button handler for the dialog PlaceAlertCard shows when a linked alert is gone. It
 * opens ProximityAlertsFragment through the adapter's activity, passing TRUE, and does nothing
 * when that activity is not Main.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.DialogInterface;

import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.ProximityAlertsFragment;

final class OpenAlertsListener implements DialogInterface.OnClickListener {
    
    final PlaceAlertCard card;
    
    OpenAlertsListener(PlaceAlertCard card) {
        this.card = card;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (card.adapter.getActivity() instanceof Main) {
            ((Main) card.adapter.getActivity()).openFragment(new ProximityAlertsFragment(), Boolean.TRUE);
        }
    }
    
}
