/*
 * Hosts AdvSecurityFragment, which gets is_foreigner and the user through the arguments
 * HostActivity copies from the intent.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.AdvSecurityFragment;

/** Locks or unlocks the account against changes; extras is_foreigner and com.valraren.gamesdk.user. */
public class AdvanceSecurityActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new AdvSecurityFragment();
    }
}
