/*
 * A Rule for phone numbers whose message is the validator_phone string. The first characters of
 * the trimmed value choose which of two patterns applies.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.Rule;

/**
 * A phone number, spaces around it ignored. A Vietnamese number (0, 84 or +84 first) has 9 or 10
 * digits after that prefix; any other number is 7 to 15 digits, with an optional leading +.
 */
public class PhoneRule extends Rule {

    public PhoneRule(Context context) {
        super(context.getString(R.string.validator_phone));
    }

    @Override
    public boolean isValid(String value) {
        String phone = value == null ? "" : value.trim();
        // A value starting with 0 or 84 never falls back to the wider pattern. "0912345678" passes
        // with 9 digits after the 0, but "0123456" fails even though it has seven digits.
        if (phone.startsWith("0") || phone.startsWith("84") || phone.startsWith("+84")) {
            return phone.matches("^(0|\\+?84)\\d{9,10}$");
        }
        return phone.matches("^\\+?\\d{7,15}$");
    }
}
