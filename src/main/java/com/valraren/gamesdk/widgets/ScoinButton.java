/*
 * A Button subclass with only the constructor that takes attributes, as layout inflation calls.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ScoinButton extends Button {

    public ScoinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
