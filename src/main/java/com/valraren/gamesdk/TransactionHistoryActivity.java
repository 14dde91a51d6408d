/*
 * Hosts TransactionHistoryFragment in the shared layout, with the intent's extras as its
 * arguments.
 */
package com.valraren.gamesdk;

import android.support.v4.app.Fragment;

import com.valraren.gamesdk.fragments.TransactionHistoryFragment;

/** The user's transactions. */
public class TransactionHistoryActivity extends HostActivity {

    @Override
    protected Fragment createFragment() {
        return new TransactionHistoryFragment();
    }
}
