/*
 * Gives each SDK fragment its shared helpers before subclass code runs. onCreate builds the
 * account client, the session store, a tag from the class's simple name, a small response cache
 * and a title-less progress dialog, then calls onSetup. These depend on the context that onAttach
 * stores, so they exist only after attachment. Subclasses should touch their views in onReady,
 * which onActivityCreated calls after onCreateView.
 */
package com.valraren.gamesdk.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.AccountApi;
import com.valraren.gamesdk.core.SessionStore;
import com.valraren.gamesdk.models.ScoinSession;

/**
 * The base of every SDK screen: the host activity, the account server, the saved session, the
 * request tag and the progress dialog. onSetup runs in onCreate, onReady once the view exists.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected Context context;
    protected AccountApi apiClient;
    protected SessionStore deviceInfo;
    protected String requestTag;
    protected LruCache<String, String> responseCache;
    protected Dialog progressDialog;
    protected View progressView;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new AccountApi(context);
        deviceInfo = new SessionStore(context);
        requestTag = getClass().getSimpleName();
        // Holds at most 16 entries; past that, the least recently used one is evicted.
        responseCache = new LruCache<String, String>(16);
        // Inflated once and reused, so showProgressDialog only swaps the message text in place.
        progressView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(progressView);
        onSetup();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onReady();
    }

    protected void showProgressDialog(String message, boolean cancelable) {
        ((TextView) progressView.findViewById(R.id.progress_dialog_msg)).setText(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /** Ends a login: the session goes out as a local broadcast and the host activity finishes. */
    protected void finishLogin(ScoinSession session) {
        // Only receivers registered with LocalBroadcastManager in this process for this action
        // receive the session.
        Intent intent = new Intent("com.scoin.login.success");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.valraren.gamesdk.user", session);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // Needs the fragment attached, since getActivity() is used both for the broadcast and for
        // finishing.
        getActivity().finish();
    }

    protected abstract void onSetup();

    protected abstract void onReady();
}
