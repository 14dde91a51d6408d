/*
 * Base of the SDK's screen activities. onCreate sets the layout from getLayoutId, then adds the
 * fragment from createFragment into R.id.container and gives it the intent's extras. Subclasses
 * only choose the fragment and, when needed, the layout.
 */
package com.valraren.gamesdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** An SDK activity that shows one screen: its fragment in R.id.container, with the extras as arguments. */
public abstract class HostActivity extends FragmentActivity {

    protected abstract Fragment createFragment();

    /** The screen's layout, which holds R.id.container. */
    protected int getLayoutId() {
        return R.layout.activity_host;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // After a recreation the fragment manager restores the old fragment itself, so adding
        // another one would stack two screens.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
