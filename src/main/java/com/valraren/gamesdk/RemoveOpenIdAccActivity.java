/*
 * Hosts RemoveOpenIdFragment. Permission answers requested through the activity arrive here, so
 * they are passed on to every fragment it holds.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.RemoveOpenIdFragment;

/**
 * Unlinks a Facebook or Google account (extras com.valraren.gamesdk.user, com.valraren.openid.acc.type).
 * The account permission is asked for through this activity (request code 108), so its answer is
 * handed on to the fragments here.
 */
public class RemoveOpenIdAccActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new RemoveOpenIdFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment receives every answer, whatever its request code, so each
        // fragment must check the code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
