package com.valraren.gamesdk.models.events;

/** Posted on the EventBus when a screen's data changed. */
public class DataChangedEvent {

    /** The callers pass an empty text; the event carries nothing else. */
    public DataChangedEvent(String message) {
    }
}
