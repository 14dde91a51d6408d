/*
 * A Rule that refuses null, empty or blank values, with the validator_required string as its
 * message.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.Rule;

/**
 * Required field: the value must hold something other than spaces.
 */
public class RequiredRule extends Rule {

    public RequiredRule(Context context) {
        super(context.getString(R.string.validator_required));
    }

    @Override
    public boolean isValid(String value) {
        // trim drops characters up to U+0020, so "  " and "\t" fail while " a " passes.
        return value != null && value.trim().length() > 0;
    }
}
