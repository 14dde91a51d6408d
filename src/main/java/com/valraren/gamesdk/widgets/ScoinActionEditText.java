package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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

    public ScoinActionEditText(Context context) {
        super(context);
    }

    public ScoinActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScoinActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScoinActionEditText);
        int iconId = a.getResourceId(R.styleable.ScoinActionEditText_actionIcon, 0);
        a.recycle();
        if (iconId != 0) {
            setActionIconId(iconId);
        }
    }

    public int getActionIconId() {
        return actionIconId;
    }

    /** Puts the drawable as the right compound drawable, keeping the other three; 0 removes it. */
    public void setActionIconId(int actionIconId) {
        this.actionIconId = actionIconId;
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
