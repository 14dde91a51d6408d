/*
 * The fragment is chosen once, in HostActivity.onCreate; a missing is_update_id counts as false,
 * so the add screen is the default.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.AddIdFragment;
import com.valraren.gamesdk.fragments.UpdateIdFragment;

/** Adds the ID or passport number, or changes it when the extra is_update_id is true. */
public class AddIDActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return getIntent().getBooleanExtra("is_update_id", false) ? new UpdateIdFragment() : new AddIdFragment();
    }
}
