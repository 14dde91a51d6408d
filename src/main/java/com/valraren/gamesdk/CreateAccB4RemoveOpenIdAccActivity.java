/*
 * Hosts CreateAccBeforeRemoveOpenIdFragment; the user and account-type extras reach it as
 * arguments through HostActivity.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.CreateAccBeforeRemoveOpenIdFragment;

/** Gives an open-ID-only account a username before its link is removed (extras as RemoveOpenIdAccActivity's). */
public class CreateAccB4RemoveOpenIdAccActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new CreateAccBeforeRemoveOpenIdFragment();
    }
}
