package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * Card of an SMS with watched words (CARD_SMS_TEXT): the text of its event.
 */
public final class SmsCard2 extends MessageCard {

    public SmsCard2(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
