package com.valraren.gamesdk.models.events;

/** Posted on the EventBus when a screen's data changed. */
public class DataChangedEvent {
}
