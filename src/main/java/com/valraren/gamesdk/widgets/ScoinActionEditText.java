/*
 * An EditText whose right compound drawable acts as a button. The icon resource is read from the
 * layout or set in code and kept in a field. Every touch is first offered to ActionIcon, which
 * passes taps on the icon to the listener and keeps them from the text.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valraren.gamesdk.R;

/**
 * An EditText with an action icon drawn as its right compound drawable. The first icon comes from
 * the layout attribute actionIcon. A tap on the icon calls the listener with this view and does
 * not reach the text (no focus, no keyboard).
 */
public class ScoinActionEditText extends EditText {

    private int actionIconId;
    private OnEditTextActionListener listener;

    public ScoinActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Reads the actionIcon attribute through the ScoinActionEditText styleable; the array is
        // recycled as soon as the id is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScoinActionEditText);
        int iconId = a.getResourceId(R.styleable.ScoinActionEditText_actionIcon, 0);
        a.recycle();
        // With no actionIcon attribute nothing is set, so a right drawable given in the layout
        // stays in place.
        if (iconId != 0) {
            setActionIconId(iconId);
        }
    }

    public int getActionIconId() {
        return actionIconId;
    }

    /**
     * Passing 0 removes the icon, and getActionIconId then returns 0 as well.
     */
    public void setActionIconId(int actionIconId) {
        this.actionIconId = actionIconId;
        ActionIcon.set(this, actionIconId);
    }

    public void setListener(OnEditTextActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener or an icon, every touch goes to EditText, so the icon area then
        // behaves like the rest of the text.
        return ActionIcon.touched(this, listener, event) || super.onTouchEvent(event);
    }
}
