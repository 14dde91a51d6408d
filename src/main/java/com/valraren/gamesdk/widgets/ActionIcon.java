/*
 * Helpers shared by the two icon-carrying widgets. set places or clears the right-hand drawable
 * when the icon changes, and touched is called first in their onTouchEvent to decide whether a
 * touch landed on it.
 */
package com.valraren.gamesdk.widgets;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

/** The action icon that ScoinTextView and ScoinActionEditText carry as their right compound drawable. */
class ActionIcon {

    /** Puts the drawable as the right compound drawable, keeping the other three; 0 removes it. */
    static void set(TextView view, int actionIconId) {
        Drawable[] drawables = view.getCompoundDrawables();
        // An id of 0 gives a null drawable, which empties the right slot.
        Drawable icon = actionIconId != 0 ? view.getContext().getDrawable(actionIconId) : null;
        view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], icon, drawables[3]);
    }

    /** Whether a touch on the icon went to the listener (on release); it then reaches nothing else. */
    static boolean touched(TextView view, OnEditTextActionListener listener, MotionEvent event) {
        Drawable icon = view.getCompoundDrawables()[2];
        // The hit area is a strip as wide as the icon's bounds, just inside the right padding. A
        // 300 px wide view with 16 px padding and a 48 px icon takes touches with x of 236 or
        // more.
        if (listener != null && icon != null
                && event.getX() >= view.getWidth() - view.getPaddingRight() - icon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onEditActionClick(view);
            }
            // Down and move events inside the strip are consumed too, so the base class never
            // starts a press or takes focus for them.
            return true;
        }
        return false;
    }
}
