/*
 * Trigger naming an event and the place it fires at, with helpers that return the place only for
 * enter or click events.
 */
package com.brarinix.fenrinia.api.agenda;

public final class ControlEvent extends ControlTrigger {

    public ControlEvent(String place, String event)
    {
        super();
        super.setPlace(place);
        super.setEvent(event);
    }

    public ControlEvent() {
        super();
    }

    /** The screen of an "enter" event; "" for other events. */
    public String getEnterScreen() {
        return "enter".equals(getEvent()) ? getPlace() : "";
    }

    /**
     * Uses exact, case-sensitive equals, unlike CampaignControl.hasEvent, so an event of Click
     * yields an empty string.
     */
    public String getClickScreen() {
        return "click".equals(getEvent()) ? getPlace() : "";
    }

    public String getValue() {
        return getElement();
    }
}
