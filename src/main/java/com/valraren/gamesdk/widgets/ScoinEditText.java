package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ScoinEditText extends EditText {

    public ScoinEditText(Context context) {
        super(context);
    }

    public ScoinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScoinEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
