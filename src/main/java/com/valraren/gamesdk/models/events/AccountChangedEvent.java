/*
 * Carries no data: the message given to the constructor is not kept.
 */
package com.valraren.gamesdk.models.events;

/** Posted on the EventBus when the account's data changed on the server. */
public class AccountChangedEvent {

    public AccountChangedEvent(String message) {
    }
}
