/*
 * A Rule that refuses values containing whitespace, with the validator_no_space string as its
 * message.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.Rule;

/**
 * Valid when the value has no whitespace anywhere. An empty value passes.
 */
public class NoSpaceValidator extends Rule {

    public NoSpaceValidator(Context context) {
        super(context.getString(R.string.validator_no_space));
    }

    @Override
    public boolean isValid(String value) {
        // (?s) lets .* cross line breaks. Without it, "a\nb\nc" would not match the whole pattern
        // and would pass.
        return value == null || !value.matches("(?s).*\\s.*");
    }
}
