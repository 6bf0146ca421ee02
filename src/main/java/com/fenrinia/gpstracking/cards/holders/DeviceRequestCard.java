package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * Card of a real-time location request (CARD_REAL_TIME): the text of its event.
 */
public final class DeviceRequestCard extends MessageCard {

    public DeviceRequestCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
