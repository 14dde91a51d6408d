/*
 * A vertical LinearLayout built in code, holding a bold title and a content text that starts GONE.
 * The title's click listener toggles the content, and setContentText fills both views.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A title and its text below it; a tap on the title shows or hides the text, hidden at first. */
public class TExpandableTextView extends LinearLayout {

    private final TextView titleView;
    private final TextView contentView;

    public TExpandableTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // The padding is in raw pixels, not dp, so its size on screen depends on density.
        titleView.setPadding(0, 12, 0, 12);
        contentView = new TextView(context);
        contentView.setVisibility(GONE);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than VISIBLE becomes VISIBLE, so each tap flips between shown
                // and gone.
                contentView.setVisibility(contentView.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        addView(titleView);
        addView(contentView);
    }

    public void setContentText(String title, String content) {
        // New text leaves the current shown or hidden state as it is.
        titleView.setText(title);
        contentView.setText(content);
    }
}
