/*
 * Collects FieldValidator objects so a form can check or clear all of them together.
 */
package com.valraren.gamesdk.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one form. validate() checks every field, so each invalid one shows its error,
 * and returns true only when all of them pass.
 */
public class FormValidator {

    private final List<FieldValidator> fields = new ArrayList<FieldValidator>();

    public void addField(FieldValidator field) {
        fields.add(field);
    }

    public boolean validate() {
        boolean valid = true;
        for (FieldValidator field : fields) {
            // No early return: one failure does not stop the loop, so later fields still show
            // their errors. An empty form passes.
            if (!field.validate()) {
                valid = false;
            }
        }
        return valid;
    }

    public void reset() {
        for (FieldValidator field : fields) {
            field.reset();
        }
    }
}
