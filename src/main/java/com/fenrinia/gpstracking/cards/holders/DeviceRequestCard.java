package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * Card for a real-time location request: the event's "msg" text.
 */
public final class DeviceRequestCard extends MessageCard {

    public DeviceRequestCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
