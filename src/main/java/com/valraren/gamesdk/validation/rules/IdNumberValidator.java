/*
 * A Rule checking an ID number with one regular expression, its message from
 * R.string.validator_id_number.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.Rule;

/**
 * An ID card or passport number: 7 to 13 letters and digits, with at least one digit.
 */
public class IdNumberValidator extends Rule {

    public IdNumberValidator(Context context) {
        super(context.getString(R.string.validator_id_number));
    }

    @Override
    public boolean isValid(String value) {
        // The lookahead demands a digit somewhere: 1234567 and AB12345 pass, while ABCDEFG, any
        // space, and 14 characters fail.
        return value != null && value.matches("^(?=.*\\d)[A-Za-z0-9]{7,13}$");
    }
}
