package com.brarinix.fenrinia.api.agenda;

public final class ControlEvent extends ControlTrigger {

    /**
     * The arguments are in the order place, then event.
     */
    public ControlEvent(String place, String event)
    {
        super();
        super.setPlace(place);
        super.setEvent(event);
    }

    public ControlEvent() {
        super();
    }
}
