/*
 * A TextView that shows a running total in white, centred text on red, and starts hidden.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** A small red count; hidden while the count is 0. */
public class BadgeView extends TextView {

    private int count;

    public BadgeView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE5, 0x39, 0x35));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
    }

    public void addCount(int amount) {
        // amount may be negative. The text always shows the new total, but the view is visible
        // only while that total is above 0.
        count += amount;
        setText(String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
