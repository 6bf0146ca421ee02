package com.fenrinia.gpstracking.cards.holders;

import android.content.Context;
import android.view.View;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.cards.CardsAdapter;

import java.util.Calendar;
import java.util.List;

/**
 * The "rate the app" card of the home timeline: a "cardRating" event that CardsAdapter shows
 * as CARD_RATING.
 */
public class RatingCard extends MessageCard {

    public RatingCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
    }

    /**
     * Puts the rating card on the timeline unless one is already there. Unforced, it is offered
     * only once ("ratingCardShown" setting); forced, it comes back whenever none is on the timeline.
     */
    public static void showRatingCard(Context context, boolean force) {
        SettingsStore settings = SettingsStoreFactory.create(context);
        if (!force && settings.getValue("ratingCardShown") != null) {
            return;
        }
        EventRepository repo = EventRepositoryFactory.create(context);
        List<Notification3> events = repo.getAll();
        for (int i = 0; events != null && i < events.size(); i++) {
            if ("cardRating".equalsIgnoreCase(events.get(i).getEventType())) {
                return;
            }
        }
        int now = ApiUtils.toUnixSeconds(Calendar.getInstance());
        Notification3 card = new Notification3();
        card.setEventType("cardRating");
        card.setPlace("device-timeline");
        card.setCTime(now);
        card.setTimestamp(now);
        card.setStatusTime(now);
        // active, as the timeline lists only cards with a live status
        card.setSyncStatus("a");
        repo.insertOrRefresh(card, true);
        settings.setValue("ratingCardShown", String.valueOf(now));
    }
}
