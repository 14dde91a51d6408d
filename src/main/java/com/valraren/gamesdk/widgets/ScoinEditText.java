/*
 * An EditText subclass with only the constructor that takes attributes, as layout inflation calls.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ScoinEditText extends EditText {

    public ScoinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
