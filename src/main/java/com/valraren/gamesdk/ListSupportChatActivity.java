/*
 * Hosts ConversationFragment, which receives pos through its arguments. The activity forwards
 * every activity result to it, because pickers started through the activity report back here.
 */
package com.valraren.gamesdk;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.ConversationFragment;

/**
 * The conversation of one support question (extra "pos": its id); the picture picker's result,
 * started on this activity, is passed on to the screen.
 */
public class ListSupportChatActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new ConversationFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is passed on, so the fragment decides which results it handles.
        getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }
}
