/*
 * A Rule built on Android's Patterns.EMAIL_ADDRESS, with its message taken from a string resource.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;
import android.util.Patterns;

import com.valraren.gamesdk.validation.Rule;

/**
 * Valid when the value, spaces around it ignored, is an e-mail address.
 */
public class EmailValidator extends Rule {

    public EmailValidator(Context context, int messageRes) {
        super(context.getString(messageRes));
    }

    @Override
    public boolean isValid(String value) {
        // null fails, and so does an empty or blank value, since it trims to nothing.
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
    }
}
