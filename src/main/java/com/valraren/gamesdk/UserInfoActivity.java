/*
 * Hosts UserInfoFragment in its own layout instead of the shared one, and passes on the permission
 * answers that arrive at the activity.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.UserInfoFragment;

/**
 * The user centre: a header of its own (back, avatar, username, close) that the fragment fills,
 * above the account's rows. The account permission may be asked for through this activity
 * (request code 108), so its answer is handed on to the fragment.
 */
public class UserInfoActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new UserInfoFragment();
    }

    @Override
    protected int getLayoutId() {
        // This layout must also hold R.id.container, since HostActivity adds the fragment there.
        return R.layout.activity_user_info;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets each answer, whatever its request code.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
