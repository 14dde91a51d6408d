/*
 * Base of the checks FieldValidator runs: a subclass supplies isValid, and the message is fixed at
 * construction.
 */
package com.valraren.gamesdk.validation;

/**
 * One check on the text of a field, with the message the field shows when the check fails.
 */
public abstract class Rule {

    private final String message;

    public Rule(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public abstract boolean isValid(String value);
}
