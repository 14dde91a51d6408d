/*
 * Hosts UpdatePhoneFragment; the UserInfo extra reaches it as an argument copied from the intent.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.UpdatePhoneFragment;

/** Changes the account's phone; the extra com.valraren.gamesdk.user is the account's UserInfo. */
public class UpdatePhoneActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new UpdatePhoneFragment();
    }
}
