package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * The welcome card of the home timeline (CARD_WELCOME): the text of its event.
 */
public final class WelcomeCard extends MessageCard {

    public WelcomeCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
