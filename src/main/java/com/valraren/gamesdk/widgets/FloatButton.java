/*
 * A FrameLayout built in code, with a 56 dp blue label at the bottom start and a BadgeView at the
 * top end. The badge is exposed so callers can change its count.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valraren.gamesdk.R;

/** The SDK's button floating over the game, with its badge at the top right. */
public class FloatButton extends FrameLayout {

    private final BadgeView badgeView;

    public FloatButton(Context context) {
        super(context);
        TextView label = new TextView(context);
        label.setText(R.string.history_float_button);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(dp(56), dp(56), Gravity.BOTTOM | Gravity.START));
        badgeView = new BadgeView(context);
        // Added after the label, so it is drawn on top wherever the two overlap.
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(20), Gravity.TOP | Gravity.END));
    }

    private int dp(int value) {
        // Converts dp to pixels by the screen density and truncates the result, so 20 dp at
        // density 2.75 is 55 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public BadgeView getBadgeView() {
        return badgeView;
    }
}
