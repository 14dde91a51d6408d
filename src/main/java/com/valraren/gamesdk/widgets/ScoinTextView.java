/*
 * A TextView whose right compound drawable can act as a button. ActionIcon places the icon and, on
 * each touch, decides whether it was hit.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView that can carry an action icon as its right compound drawable. While a listener is
 * set, a touch on that icon goes to the listener instead of the normal click handling.
 */
public class ScoinTextView extends TextView {

    private OnEditTextActionListener listener;

    public ScoinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike ScoinActionEditText, it neither keeps the icon id nor reads one from the layout. 0
     * removes the icon.
     */
    public void setActionIconId(int actionIconId) {
        ActionIcon.set(this, actionIconId);
    }

    public void setListener(OnEditTextActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are checked against the icon only when both a listener and an icon are present;
        // otherwise normal click handling runs.
        return ActionIcon.touched(this, listener, event) || super.onTouchEvent(event);
    }
}
