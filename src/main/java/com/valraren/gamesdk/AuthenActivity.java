/*
 * Hosts LoginFragment; the list of login methods reaches it as an argument that HostActivity
 * copies from the intent.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.LoginFragment;

/** The login screen; the extra com.valraren.gamesdk.login.methods lists the login methods. */
public class AuthenActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new LoginFragment();
    }
}
