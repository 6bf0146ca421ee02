package com.fenrinia.gpstracking.cards.holders;

import android.view.View;

import com.fenrinia.gpstracking.cards.CardsAdapter;

/**
 * The welcome card of an empty timeline: the event's "msg" text.
 */
public final class WelcomeCard extends MessageCard {

    public WelcomeCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }
}
