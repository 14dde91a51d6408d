/*
 * Hosts DeviceHistoryFragment in the shared one-screen layout, with the intent's extras as its
 * arguments.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.DeviceHistoryFragment;

/** The devices that logged in to the user's account. */
public class DeviceHistoryActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new DeviceHistoryFragment();
    }
}
