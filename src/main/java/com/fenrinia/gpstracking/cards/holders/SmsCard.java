package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * Card of an SMS event (CARD_SMS): the text of its event.
 */
public final class SmsCard extends MessageCard {

    public SmsCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
