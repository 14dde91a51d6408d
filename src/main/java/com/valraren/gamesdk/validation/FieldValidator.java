/*
 * Ties an ordered list of Rule objects to one EditText; FormValidator calls validate on each of
 * these.
 */
package com.valraren.gamesdk.validation;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks one field against its rules in the order they were added. The first rule that fails
 * puts its message on the field with setError; when all pass the error is cleared.
 */
public class FieldValidator {

    private final EditText field;
    private final List<Rule> rules = new ArrayList<Rule>();

    public FieldValidator(EditText field) {
        this.field = field;
    }

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    public boolean validate() {
        // The text is read once, so every rule sees the same value.
        String value = field.getText().toString();
        for (Rule rule : rules) {
            if (!rule.isValid(value)) {
                field.setError(rule.getMessage());
                // Returning here means later rules never run and the field shows only the first
                // failure's message.
                return false;
            }
        }
        // With no rules, validate always passes and clears any old error.
        field.setError(null);
        return true;
    }

    public void reset() {
        field.setError(null);
    }
}
