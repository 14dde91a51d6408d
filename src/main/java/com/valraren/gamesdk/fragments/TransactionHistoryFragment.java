/*
 * Loads the user's transaction history and shows it in a list, or a fixed empty-state text when
 * the server reports none. onReady shows a progress dialog and sends one history request, and its
 * listener pair dismisses the dialog and sorts the reply by status and error_code. A successful,
 * non-empty reply builds a new TransactionAdapter, and onCreateView re-attaches that adapter
 * whenever the view is rebuilt. error_code -2 opens the login activity with the login methods from
 * the config.sdk asset.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.TransactionAdapter;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.Transaction;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryFragment extends BaseFragment {
    private ListView historyList;
    private TransactionAdapter historyAdapter;
    /**
     * Set from the parsed response; kept together with historyAdapter for later view rebuilds.
     */
    private List<Transaction> transactions;
    /**
     * Shown only for a status false, error_code 1 reply; hidden on any success.
     */
    private ScoinTextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_transaction_history, container, false);
        historyList = (ListView) rootView.findViewById(R.id.lv_transaction);

        // When the fragment instance outlives its view, the previously loaded list is shown right
        // away instead of staying blank.
        if (historyAdapter != null) {
            historyList.setAdapter(historyAdapter);
        }

        emptyView = (ScoinTextView) rootView.findViewById(R.id.txt_empty);
        // The empty-state text is set in code rather than taken from a string resource.
        emptyView.setText("Bạn chưa thực hiện giao dịch");

        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("TRANS_HISTORY");
        AnalyticsTracker.trackScreen(getActivity(), "TRANS_HISTORY");
    }

    @Override
    protected void onReady() {
        // Both history listeners dismiss this dialog when their callback runs.
        showProgressDialog("", true);
        requestHistory();
    }

    private void requestHistory() {
        apiClient.getTransactionHistory(requestTag, deviceInfo.getAccessToken(),
                createHistoryListener(),
                createHistoryErrorListener());
    }

    private Response.Listener<JSONObject> createHistoryListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cached under this fragment's requestTag before the reply is parsed.
                responseCache.put(requestTag, response.toString());

                if (progressDialog != null && !((Activity) context).isFinishing() &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("GET_TRANS_HISTORY", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_TRANS_HISTORY", "SUCCESS", "");

                        // Hidden on any success, including a success whose list turns out to be
                        // empty.
                        emptyView.setVisibility(View.GONE);

                        // The adapter is replaced only for a non-empty list; an empty or null
                        // parse leaves the list showing its previous adapter, if any.
                        transactions = Transaction.parseList(response);
                        if (transactions != null && transactions.size() > 0) {
                            historyAdapter = new TransactionAdapter(context, transactions);
                            historyList.setAdapter(historyAdapter);
                            historyAdapter.notifyDataSetChanged();
                        }
                    } else if (errorCode == -2) {
                        // error_code -2: reopen the login screen with the configured login methods
                        try {
                            String cfg = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(cfg));
                            Intent i = new Intent(context, AuthenActivity.class);
                            Bundle b = new Bundle();
                            b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) loginConfig.getLoginMethods());
                            i.putExtras(b);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (!status && errorCode == 1) {
                        // Only this exact pair shows the empty text; any other code is silently
                        // ignored.
                        emptyView.setVisibility(View.VISIBLE);

                        EventTracker.trackEvent("GET_TRANS_HISTORY", "ERROR", errorCode + "");
                        AnalyticsTracker.trackEvent("GET_TRANS_HISTORY", "ERROR", errorCode + "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Connection failures are only tracked; no toast appears and the empty view keeps its state.
     */
    private Response.ErrorListener createHistoryErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_TRANS_HISTORY", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_TRANS_HISTORY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_TRANS_HISTORY", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_TRANS_HISTORY", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
