/*
 * A Rule whose message comes from a string resource and which checks values against a regular
 * expression supplied later.
 */
package com.valraren.gamesdk.validation.rules;

import android.content.Context;

import com.valraren.gamesdk.validation.Rule;

import java.util.regex.Pattern;

/**
 * Valid when the whole value matches the pattern given with setPattern (no pattern: always valid).
 */
public class LengthValidator extends Rule {

    private Pattern pattern;

    public LengthValidator(Context context, int messageRes) {
        super(context.getString(messageRes));
    }

    public void setPattern(String regex) {
        // Replaces any earlier pattern. A malformed regex throws PatternSyntaxException here
        // rather than during validation.
        pattern = Pattern.compile(regex);
    }

    @Override
    public boolean isValid(String value) {
        return pattern == null || pattern.matcher(value == null ? "" : value).matches();
    }
}
