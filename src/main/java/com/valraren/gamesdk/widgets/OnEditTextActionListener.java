/*
 * Callback for the right-hand action icon. ActionIcon calls it once for each touch release over
 * the icon.
 */
package com.valraren.gamesdk.widgets;

import android.view.View;

/**
 * Called when the action icon at the right end of a ScoinActionEditText or ScoinTextView is
 * tapped. The view passed is the one whose icon was tapped.
 */
public interface OnEditTextActionListener {

    void onEditActionClick(View view);
}
