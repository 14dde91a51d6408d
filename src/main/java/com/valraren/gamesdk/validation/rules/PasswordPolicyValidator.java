/*
 * A Rule for the character mix of a password, with its message from validator_password_policy. It
 * checks no length.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.Rule;

/**
 * The character mix of a password: at least one letter and at least one digit.
 */
public class PasswordPolicyValidator extends Rule {

    public PasswordPolicyValidator(Context context) {
        super(context.getString(R.string.validator_password_policy));
    }

    @Override
    public boolean isValid(String value) {
        // \p{L} takes letters of any script, so "é1" passes, while "abc", "123" and null fail.
        return value != null && value.matches("(?s).*\\p{L}.*") && value.matches("(?s).*\\d.*");
    }
}
