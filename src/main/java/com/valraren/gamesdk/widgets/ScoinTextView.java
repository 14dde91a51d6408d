package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView that can carry an action icon as its right compound drawable. While a listener is
 * set, a touch on that icon goes to the listener instead of the normal click handling.
 */
public class ScoinTextView extends TextView {

    private OnEditTextActionListener listener;

    public ScoinTextView(Context context) {
        super(context);
    }

    public ScoinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScoinTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Puts the drawable as the right compound drawable, keeping the other three; 0 removes it. */
    public void setActionIconId(int actionIconId) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable icon = actionIconId != 0 ? getContext().getDrawable(actionIconId) : null;
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], icon, drawables[3]);
    }

    public void setListener(OnEditTextActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[2];
        if (listener != null && icon != null
                && event.getX() >= getWidth() - getPaddingRight() - icon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onEditActionClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
