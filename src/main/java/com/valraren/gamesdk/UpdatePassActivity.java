/*
 * Hosts UpdatePasswordFragment in the shared layout, added once by HostActivity.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.UpdatePasswordFragment;

/** Changes the password. */
public class UpdatePassActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new UpdatePasswordFragment();
    }
}
