package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * Card for an SMS event: the event's "msg" text.
 */
public final class SmsCard extends MessageCard {

    public SmsCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
