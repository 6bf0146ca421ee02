/*
 * Background task that commits the alert repository for the card's context; saveAlert starts it
 * right after saving a new alert.
 */
package com.fenrinia.gpstracking.cards.holders;

import com.brarinix.fenrinia.api.repository.AlertRepository;

final class SyncAlertsRunnable implements Runnable {
    
    final PlaceAlertCard card;
    
    SyncAlertsRunnable(PlaceAlertCard card) {
        this.card = card;
    }
    
    @Override
    public void run() {
        AlertRepository.getInstance(card.context).commit();
    }
    
}
