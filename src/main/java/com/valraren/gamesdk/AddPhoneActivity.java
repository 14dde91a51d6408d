/*
 * Hosts AddPhoneFragment; HostActivity passes it the intent's extras, including the update type,
 * as its arguments.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.AddPhoneFragment;

/** Adds a phone to the account; the extra com.valraren.gamesdk.update_type says LOGIN or PROFILE. */
public class AddPhoneActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new AddPhoneFragment();
    }
}
