package com.fenrinia.gpstracking.cards.holders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingCardTest {

    private int ratingCards(EventRepository repo) {
        int count = 0;
        if (repo.getAll() == null) return 0;
        for (Notification3 event : repo.getAll()) {
            if ("cardRating".equals(event.getEventType())) count++;
        }
        return count;
    }

    @Test
    public void ratingCardIsPutOnTheTimelineOnce() {
        Context context = RuntimeEnvironment.getApplication();
        EventRepository repo = EventRepositoryFactory.create(context);

        RatingCard.showRatingCard(context, false);
        assertEquals(1, ratingCards(repo));
        RatingCard.showRatingCard(context, false);
        RatingCard.showRatingCard(context, true);
        assertEquals(1, ratingCards(repo));
    }
}
