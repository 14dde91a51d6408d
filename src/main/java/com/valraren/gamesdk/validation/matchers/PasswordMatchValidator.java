/*
 * Builds a FieldValidator on the confirmation field whose single rule compares it with the
 * password field.
 */
package com.valraren.gamesdk.validation.matchers;

import android.widget.EditText;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.Rule;

/**
 * Checks that the second field holds the same text as the first one. The message is shown on the
 * second field.
 */
public class PasswordMatchValidator extends FieldValidator {

    public PasswordMatchValidator(final EditText password, EditText confirmPassword) {
        super(confirmPassword);
        addRule(new Rule(confirmPassword.getContext().getString(R.string.validator_password_match)) {
            @Override
            public boolean isValid(String value) {
                // The password text is read at each validation, so later edits are seen; the
                // comparison is exact, counting case and spaces, and two empty fields match.
                return value.equals(password.getText().toString());
            }
        });
    }
}
