package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * Card for an SMS that holds a watched word: the event's "msg" text.
 */
public final class SmsCard2 extends MessageCard {

    public SmsCard2(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
