/*
 * Entry screen for account locking: the update button forwards the received arguments unchanged to
 * LocalLockFragment or ForeignerLockFragment, chosen by the is_foreigner flag, and the back button
 * finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.widgets.ScoinButton;

public class AdvSecurityFragment extends BaseFragment implements View.OnClickListener{

    private ScoinButton buttonUpdate;
    private ImageButton buttonBack;
    private ImageButton buttonClose;

    /**
     * Null when the fragment was created without arguments; in that case update taps do nothing.
     */
    private Bundle arguments;
    /**
     * Read again from the arguments on each update tap; true selects the foreigner flow.
     */
    private boolean isForeigner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_security, container, false);

        buttonUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        buttonBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        buttonClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        buttonClose.setVisibility(View.INVISIBLE);

        buttonUpdate.setOnClickListener(this);
        buttonBack.setOnClickListener(this);

        readArguments();

        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("LOCK_ACCOUNT_NATIVE");
    }

    @Override
    protected void onReady() {

    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // Both is_foreigner and the user entry must be present; if either is missing the tap
            // is ignored without any message.
            if (arguments != null && arguments.containsKey("is_foreigner") && arguments.containsKey("com.valraren.gamesdk.user")) {
                isForeigner = arguments.getBoolean("is_foreigner");
                if (!isForeigner) {
                    // The same Bundle instance is handed to the next fragment. The transaction
                    // goes on the back stack so that popping it returns here.
                    Fragment fragment = new LocalLockFragment();
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    fragment.setArguments(arguments);
                    t.replace(R.id.container, fragment);
                    t.addToBackStack(null);
                    t.commit();
                }else {
                    Fragment fragment = new ForeignerLockFragment();
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    fragment.setArguments(arguments);
                    t.replace(R.id.container, fragment);
                    t.addToBackStack(null);
                    t.commit();
                }
            }
        } else if (id == R.id.btn_back) {
            // Back finishes the whole activity rather than popping a fragment.
            getActivity().finish();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }
}
