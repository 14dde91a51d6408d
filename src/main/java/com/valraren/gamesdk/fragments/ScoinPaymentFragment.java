/*
 * Shows Scoin packages as a tappable list of amounts, the user's Scoin balance and top-up policy
 * notes, and pays with Scoin for the tapped amount. onCreateView binds the views and reads the
 * arguments. onReady flattens the packages into PaymentItem rows and fires the balance and policy
 * requests. Each request gets a listener pair from a factory method: status true with error_code 0
 * counts as success, error_code -2 opens the login activity, and other codes are tracked. A
 * completed payment is broadcast locally with its ScoinTransResult, then the host activity
 * finishes; apiClient, requestTag, responseCache, progressDialog and context come from
 * BaseFragment.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.ScoinAmountAdapter;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.AmountInfo;
import com.valraren.gamesdk.models.CardInfo;
import com.valraren.gamesdk.models.IconInfo;
import com.valraren.gamesdk.models.PaymentItem;
import com.valraren.gamesdk.models.PolicyItem;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinTextView;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so the three buttons and the amount rows all route their
 * clicks back to this instance.
 */
public class ScoinPaymentFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Packages from the arguments; each CardInfo adds one row per entry in its amounts list.
     */
    private ArrayList<CardInfo> scoinPackages;
    /**
     * Flat row list handed to the adapter; onItemClick uses the clicked position directly as an
     * index into it.
     */
    private List<PaymentItem> paymentItems = new ArrayList<>();
    /**
     * Passed unchanged to payWithScoin with every payment request.
     */
    private String partnerInfo = "";
    /**
     * Given to the adapter, and its currency fills the success message; when null, an empty
     * currency is used instead.
     */
    private IconInfo icon;
    private Bundle arguments;
    private ListView amountList;
    private ScoinAmountAdapter amountAdapter;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ScoinTextView balanceView;
    private Resources resources;
    private ImageButton topupButton;
    /**
     * Replaced with the parsed list when the policy request succeeds.
     */
    private List<PolicyItem> topupPolicies = new ArrayList<>();
    /**
     * Made visible only after a successful policy response that holds at least one item.
     */
    private LinearLayout policyContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scoin_payment, container, false);
        balanceView = (ScoinTextView) rootView.findViewById(R.id.txt_balance);
        policyContainer = (LinearLayout) rootView.findViewById(R.id.policy_info_container);
        amountList = (ListView) rootView.findViewById(R.id.list_scoin_amount);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        topupButton = (ImageButton) rootView.findViewById(R.id.btn_topup_scoin);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        topupButton.setOnClickListener(this);

        // Arguments are read here because onReady iterates scoinPackages and onItemClick
        // reads partnerInfo and icon.
        readArguments();

        return rootView;
    }

    @Override
    protected void onSetup() {
        // Kept in a field because the balance listener formats its text with these resources.
        resources = context.getResources();

        EventTracker.trackScreen("PAYMENT_SCOIN");
        AnalyticsTracker.trackScreen(getActivity(), "PAYMENT_SCOIN");
    }

    @Override
    protected void onReady() {
        // Produces one row per (package, amount) pair, in order: two packages with 3 and 2 amounts
        // give 5 rows, at positions 0 to 4.
        for (CardInfo cardInfo : scoinPackages) {
            for (AmountInfo amountInfo : cardInfo.amounts) {
                PaymentItem item = new PaymentItem();
                item.setType("scoin");
                // The int cast drops any fraction, so a value of 99.9 becomes 99, which is then
                // sent as the payment amount.
                item.setAmount((int) amountInfo.value);
                item.setName(cardInfo.name);
                item.setPrice(String.valueOf(amountInfo.price));

                paymentItems.add(item);
            }
        }

        // The adapter gets the same list instance that onItemClick indexes, so row positions and
        // list indexes refer to the same item.
        amountAdapter = new ScoinAmountAdapter(icon, context, paymentItems);
        amountList.setAdapter(amountAdapter);
        amountList.setOnItemClickListener(this);

        // Both requests are sent here and their callbacks can arrive in either order; each one
        // touches only its own views.
        loadBalance();
        loadTopupPolicy();
    }

    /**
     * Every key is optional. With no arguments, or a missing key, partnerInfo stays "" and
     * icon or scoinPackages stay null.
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = arguments.getString("com.valraren.gamesdk.partner.info");
            }

            if (arguments.containsKey("icon")) {
                icon = arguments.getParcelable("icon");
            }

            if (arguments.containsKey("com.valraren.gamesdk.payment.scoin")) {
                scoinPackages = arguments.getParcelableArrayList("com.valraren.gamesdk.payment.scoin");
            }
        }
    }

    private void loadBalance() {
        // The access token comes from deviceInfo; a success fills balanceView, and failures are
        // only tracked.
        apiClient.getUserBalance(requestTag, deviceInfo.getAccessToken(),
                createBalanceListener(),
                createBalanceErrorListener());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == R.id.btn_back) {
            // Back returns to the previous fragment on the back stack; close finishes the whole
            // host activity instead.
            getFragmentManager().popBackStack();

        } else if (i == R.id.btn_close) {
            getActivity().finish();

        } else if (i == R.id.btn_topup_scoin) {
            try {
                // ACTION_VIEW hands the fixed top-up web address to whichever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://topup.example/nap-tien"));
                startActivity(intent);
            } catch (Exception e) {
                // no activity can open the top-up page; ignore the click
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog stays up until one of the payment listeners dismisses it.
        showProgressDialog("", false);
        PaymentItem item = paymentItems.get(position);
        // Disabling the list blocks a second tap from starting another payment; both payment
        // listeners enable it again.
        amountList.setEnabled(false);

        // The currency is read when the request is built and used later in the success message.
        apiClient.payWithScoin(requestTag, deviceInfo.getAccessToken(), partnerInfo,
                String.valueOf(item.getAmount()),
                createPaymentListener(item.getName(), icon == null ? "" : icon.currency),
                createPaymentErrorListener());
    }

    /**
     * Captures the package name and currency at tap time so the success dialog shows what the user
     * actually picked.
     */
    private Response.Listener<JSONObject> createPaymentListener(final String title, final String currency) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stored under requestTag, the same key the balance and policy listeners also
                // write to.
                responseCache.put(requestTag, response.toString());

                // Dismisses only when the dialog exists and is showing and the host activity
                // (context is cast to Activity) isn't finishing.
                if (progressDialog != null && !((Activity) context).isFinishing() &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                // Re-enabled before parsing, so the list stays usable even when the JSON lacks
                // status or error_code and the catch below is taken.
                amountList.setEnabled(true);

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // Success needs both checks: status true with error_code 3, or status false
                    // with error_code 0, falls to the final else branch.
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("PAYMENT_SCOIN", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("PAYMENT_SCOIN", "SUCCESS", "");

                        // If deserialize returns null, no dialog appears and the screen stays open
                        // with the list enabled.
                        final ScoinTransResult result = ScoinTransResult.deserialize(response);
                        if (result != null) {
                            // The success string is filled with result.amount, the package name
                            // and the currency, in that order; for example 50, the package name
                            // and an empty currency when icon is null.
                            DialogHelper.showMessageDialog(context,
                                    context.getResources().getString(R.string.congrats),
                                    String.format(context.getResources().getString(R.string.scoin_payment_success), String.valueOf(result.amount), title, currency),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Local receivers get the result under the
                                            // trans.result key; the activity finishes only after
                                            // the user confirms the dialog.
                                            Intent paymentIntent = new Intent("com.scoin.payment.success");
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("com.valraren.gamesdk.trans.result", result);
                                            paymentIntent.putExtras(bundle);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(paymentIntent);
                                            getActivity().finish();
                                        }
                                    }
                            );
                        }
                    } else if (errorCode == -2) {
                        // error_code -2: reopen the login screen with the configured login methods
                        try {
                            // Login methods come from the config.sdk asset read through
                            // AssetReader; any failure while reading, parsing or starting is
                            // printed and no screen opens.
                            String cfg = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(cfg));
                            Intent i = new Intent(context, AuthenActivity.class);
                            Bundle b = new Bundle();
                            // putStringArrayList needs an ArrayList, so the list is cast; a failed
                            // cast lands in the catch below.
                            b.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) loginConfig.getLoginMethods());
                            i.putExtras(b);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // optString yields an empty string when "message" is absent, so the toast
                        // can be blank.
                        String message = response.optString("message");
                        EventTracker.trackEvent("PAYMENT_SCOIN", "ERROR", message);
                        AnalyticsTracker.trackEvent("PAYMENT_SCOIN", "ERROR", message);

                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Network-level failure: re-enables the list, dismisses the dialog, tracks it and shows a
     * generic maintenance toast.
     */
    private Response.ErrorListener createPaymentErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                amountList.setEnabled(true);
                if (progressDialog != null && !((Activity) context).isFinishing() &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                // The error text is sent as the event label only when present; otherwise an empty
                // label is used.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("PAYMENT_SCOIN", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("PAYMENT_SCOIN", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("PAYMENT_SCOIN", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("PAYMENT_SCOIN", "CONNECTION_ERROR", "");
                }

                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Fills balanceView on success; other codes are only tracked, with no toast.
     */
    private Response.Listener<JSONObject> createBalanceListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());

                if (progressDialog != null && !((Activity) context).isFinishing() &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("GET_USER_BALANCE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_USER_BALANCE", "SUCCESS", "");

                        JSONObject data = response.getJSONObject("data");
                        if (data.has("TotalScoin")) {
                            // TotalScoin is read as a string, parsed to a double and passed to
                            // formatAmount before it goes into the balance template.
                            String amount = AssetReader.formatAmount(Double.parseDouble(data.getString("TotalScoin")));
                            String balanceText = String.format(resources.getString(R.string.tv_acc_balance), amount);
                            // With a formatted amount 5 characters long, the colour span covers
                            // indexes 17 to 22, exclusive at both ends.
                            Spannable sbt = new SpannableString(balanceText);
                            // colour the amount, which starts at index 17 of the formatted text
                            sbt.setSpan(new ForegroundColorSpan(0xFF4FC1E9),
                                    17,
                                    amount.length() + 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            balanceView.setText(sbt);
                        }
                    } else if (errorCode == -2) {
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

                    } else {
                        // Unlike the payment and policy listeners, a failed balance response shows
                        // no toast.
                        String message = response.optString("message");
                        EventTracker.trackEvent("GET_USER_BALANCE", "ERROR", message);
                        AnalyticsTracker.trackEvent("GET_USER_BALANCE", "ERROR", message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Only dismisses and tracks; balanceView keeps whatever text it had.
     */
    private Response.ErrorListener createBalanceErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_USER_BALANCE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    private void loadTopupPolicy() {
        // Without an apiClient the request is skipped and the policy container keeps its state.
        if (apiClient != null) {
            apiClient.getTopupPolicy(requestTag, "scoin",
                    createPolicyListener(),
                    createPolicyErrorListener());
        }
    }

    private Response.Listener<JSONObject> createPolicyListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());

                if (!((Activity) context).isFinishing() && progressDialog != null &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");

                        // PolicyItem.fromJson reads the whole response; a null or empty result
                        // leaves the container untouched.
                        topupPolicies = PolicyItem.fromJson(response);
                        if (topupPolicies != null && topupPolicies.size() > 0) {

                            for (PolicyItem item : topupPolicies) {
                                TExpandableTextView policyView = new TExpandableTextView(context);
                                // An item missing either its title or its content gets a view
                                // built but never added, so it doesn't show.
                                if (!TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(item.content)) {
                                    policyView.setContentText(item.title, item.content);
                                    policyContainer.addView(policyView);
                                }
                            }
                            // Shown once the list is non-empty, even if every item was skipped by
                            // the check above.
                            policyContainer.setVisibility(View.VISIBLE);
                        }
                    } else if (errorCode == -2) {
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

                    } else {
                        // The server message is both tracked and shown as a toast.
                        String message = response.optString("message");
                        EventTracker.trackEvent("TOPUP_POLICY", "ERROR", message);
                        AnalyticsTracker.trackEvent("TOPUP_POLICY", "ERROR", message);

                        ToastHelper.show(context, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Dismisses, tracks and shows the generic maintenance toast; the container is left as it was.
     */
    private Response.ErrorListener createPolicyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null &&
                        progressDialog.isShowing())
                    progressDialog.dismiss();

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                }

                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
