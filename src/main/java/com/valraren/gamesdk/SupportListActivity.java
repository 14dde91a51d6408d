/*
 * Hosts SupportListFragment in the shared layout, with the intent's extras as its arguments.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.SupportListFragment;

/** The player's support questions. */
public class SupportListActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new SupportListFragment();
    }
}
