/*
 * Hosts NotificationListFragment in the shared layout; HostActivity adds it only on the first
 * creation.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.NotificationListFragment;

/** This device's notifications. */
public class NotificationListActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new NotificationListFragment();
    }
}
