/*
 * Shows SMS top-up options and starts an SMS payment. After setup it fetches, through the
 * inherited apiClient, the per-carrier SMS syntaxes and the SMS top-up policy. It fills a carrier
 * spinner with the returned networks plus a trailing placeholder, and lists the chosen carrier's
 * SMS options in the amount list. Tapping an option opens the messaging app prefilled with the
 * short code and syntax, then asks the server for the SMS status and reacts to its error code with
 * dialogs and local broadcasts. smsItems is the one list shared by the amount adapter, the spinner
 * handler and the tap handler, and it is always cleared and refilled in place.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.CarrierAdapter;
import com.valraren.gamesdk.adapters.ScoinAmountAdapter;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.callback.TransactionStatusCallback;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.IconInfo;
import com.valraren.gamesdk.models.MobileNetwork;
import com.valraren.gamesdk.models.PaymentItem;
import com.valraren.gamesdk.models.PolicyItem;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.models.SmsOption;
import com.valraren.gamesdk.models.SmsSyntaxResponse;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three listener interfaces so the fragment itself handles the back and close
 * buttons, taps on the amount list and carrier spinner selections.
 */
public class SmsPaymentFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Holds the fragment arguments. It stays null when none were passed, and then partnerInfo and
     * icon keep their defaults.
     */
    private Bundle arguments;
    private Resources resources;
    /**
     * Read from the "icon" argument and handed to ScoinAmountAdapter; it stays null when that key
     * is absent.
     */
    private IconInfo icon;

    /**
     * Rows of the amount list, rebuilt from the SmsOption entries of whichever carrier is selected
     * in the spinner.
     */
    private List<PaymentItem> smsItems = new ArrayList<>();
    private ScoinAmountAdapter smsAdapter;

    private ImageButton backButton;
    private ImageButton closeButton;
    private ListView amountListView;
    private Spinner carrierSpinner;

    /**
     * Defaults to an empty string, so both the syntax request and the status check send "" when no
     * partner argument was given.
     */
    private String partnerInfo = "";

    /**
     * Networks from the syntax response with a placeholder appended as the last element. It is
     * null until the first successful response and is replaced on each later one.
     */
    private List<MobileNetwork> carriers;
    private CarrierAdapter carrierAdapter;

    private LinearLayout policyContainer;
    /**
     * Replaced as a whole by PolicyItem.fromJson on each successful policy response.
     */
    private List<PolicyItem> policies = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and wires the listeners here; the spinner and list get their
        // data later, from the responses started in onReady.
        rootView = inflater.inflate(R.layout.fragment_sms_payment, container, false);

        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        amountListView = (ListView) rootView.findViewById(R.id.list_sms_amount);
        policyContainer = (LinearLayout) rootView.findViewById(R.id.policy_info_container);
        carrierSpinner = (Spinner) rootView.findViewById(R.id.spn_card);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Selection changes reach onItemSelected, including the setSelection made after a response
        // installs the adapter. That handler ignores the placeholder position.
        carrierSpinner.setOnItemSelectedListener(this);
        amountListView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    protected void onSetup() {
        // Runs first so that icon is already read when the amount adapter is built just below.
        readArguments();

        resources = context.getResources();
        // The adapter is built around smsItems itself. Later code only clears and refills that
        // same list, so smsItems must never be reassigned or the adapter stops reflecting it.
        // requestSmsSyntax also depends on this adapter, so onSetup must run before onReady.
        smsAdapter = new ScoinAmountAdapter(icon, context, smsItems);

        EventTracker.trackScreen("PAYMENT_SMS");
    }

    @Override
    protected void onReady() {
        // Both requests start together. Only the syntax request shows the progress dialog, but
        // either response dismisses it.
        requestSmsSyntax();
        requestPolicy();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            arguments = getArguments();

            if (arguments.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = arguments.getString("com.valraren.gamesdk.partner.info");
            }

            if (arguments.containsKey("icon")) {
                icon = arguments.getParcelable("icon");
            }
        }
    }

    private void requestSmsSyntax() {
        // Clears before showing the dialog and notifying, so a reload shows an empty list until
        // the new response fills it.
        smsItems.clear();
        showProgressDialog("", true);
        smsAdapter.notifyDataSetChanged();

        apiClient.getSmsSyntax(requestTag, deviceInfo.getAccessToken(), partnerInfo, createSyntaxListener(),
                createSyntaxErrorListener());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Back pops this fragment off the back stack. Close finishes the whole host activity.
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_close) {
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createSyntaxListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Caches the raw response under requestTag before parsing. The policy listener
                // writes under the same key, so whichever response arrives last is the one kept.
                responseCache.put(requestTag, response.toString());

                // The context is cast to Activity, so it must be one. The dialog is dismissed only
                // if it exists, is showing and its activity is not finishing.
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // getBoolean and getInt throw JSONException when a key is missing. The catch
                    // below only prints it, so the user sees nothing more after the dialog closes.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // Success needs both status true and error_code 0. For example, status false
                    // with code 0 falls to the message branch, not to this one.
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("GET_SMS_SYNTAX", "SUCCESS", "");

                        SmsSyntaxResponse smsSyntax = SmsSyntaxResponse.fromJson(response);
                        if (smsSyntax != null) {
                            carriers = smsSyntax.getNetworks();
                            // Appends the placeholder to the list from getNetworks. With 3
                            // networks the size becomes 4, the placeholder sits at index 3, and
                            // setSelection(3) shows it first.
                            carriers.add(new MobileNetwork("Chọn nhà mạng"));
                            carrierAdapter = new CarrierAdapter(context, R.layout.card_item, carriers);
                            carrierSpinner.setAdapter(carrierAdapter);
                            carrierSpinner.setSelection(carriers.size() - 1);
                            // The amount list gets its adapter only here, so before a successful
                            // response it has none.
                            amountListView.setAdapter(smsAdapter);
                        }
                    } else if (errorCode == -2) {
                        // Error code -2: open the login screen again
                        try {
                            // Reads the config.sdk asset, parses its login methods and launches
                            // AuthenActivity with them. Any failure is caught and printed, and
                            // this fragment stays open.
                            String configDataJson = AssetReader
                                    .readFile(context.getPackageName(), "config.sdk");
                            LoginConfig config = LoginConfig
                                    .fromJson(new JSONObject(configDataJson));

                            Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle bundle = new Bundle();
                            // The cast needs getLoginMethods to return an ArrayList. Any other
                            // List type throws ClassCastException, which the surrounding catch
                            // absorbs.
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods",
                                    (ArrayList<String>) config.getLoginMethods());
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Every other error code shows the server's message as a toast. A missing
                        // "message" key throws JSONException and skips both tracking and the
                        // toast.
                        String message = response.getString("message");
                        EventTracker.trackEvent("GET_SMS_SYNTAX", "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createSyntaxErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The error message is tracked only when it is non-empty; otherwise an empty label
                // is sent.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_SMS_SYNTAX", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_SMS_SYNTAX", "CONNECTION_ERROR", "");
                }

                // The user always sees the same maintenance message, whatever the network error
                // was.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // carriers is null until the syntax response arrives. The last position, the placeholder,
        // is treated as no real carrier selected.
        if (carriers != null && carriers.size() > 0 && position != carriers.size() - 1) {
            // The position maps straight into carriers. For example, tapping index 1 of four
            // entries loads the second network's options.
            MobileNetwork network = carriers.get(position);

            smsItems.clear();
            for (SmsOption option : network.getSmsOptions()) {
                PaymentItem item = new PaymentItem();
                item.setType("sms");
                item.setCode(option.getCode());
                item.setSyntax(option.getSyntax());
                item.setDescription(option.getDescription());
                // The short code is stored as a string because it later becomes the SMS address
                // extra.
                item.setShortCode(String.valueOf(option.getShortCode()));
                item.setAmount(option.getAmount());
                item.setPrice(option.getPrice());
                smsItems.add(item);
            }

            // Notifies only after the loop, so the list redraws once with the full set of options.
            smsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes smsItems directly, which works because the adapter is backed by
        // that same list.
        final PaymentItem paymentItem = smsItems.get(position);

        // If the device cannot send SMS, the error dialog at the end is shown, and no messaging
        // app or status check is started.
        if (AssetReader.canSendSms(context)) {
            if (!((Activity) context).isFinishing()) {
                // setContentView is called after show so the dialog displays the shared
                // progressView instead of its default content.
                progressDialog.show();
                progressDialog.setContentView(progressView);
            }

            // ACTION_VIEW with the mms-sms type and the address and sms_body extras opens a
            // messaging app prefilled with the short code and syntax. The user must still send the
            // message.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.putExtra("address", paymentItem.getShortCode());
            i.putExtra("sms_body", paymentItem.getSyntax());
            i.setType("vnd.android-dir/mms-sms");
            context.startActivity(i);

            // The status check starts right after the messaging app is launched, not when the user
            // returns. Both callbacks dismiss the progress dialog before anything else.
            apiClient.checkSmsStatus(paymentItem.getCode(), deviceInfo.getAccessToken(), partnerInfo,
                    new TransactionStatusCallback() {
                        @Override
                        public void onTransactionError(String message) {
                            progressDialog.dismiss();
                            ToastHelper.show(context, context.getString(R.string.maintain_error_message));
                            EventTracker.trackEvent("PAYMENT_CHECKSMS_STATUS", "ERROR", message);
                        }

                        @Override
                        public void onTransactionSuccess(final ScoinTransResult result) {
                            progressDialog.dismiss();
                            EventTracker.trackEvent("PAYMENT_CHECKSMS_STATUS", "SUCCESS", "ERROR_CODE: "
                                    + result.errorCode + " MESSAGE: " + result.message);

                            // Code -3 only shows the server message in an error dialog and leaves
                            // the screen open.
                            if (result.errorCode == -3) {
                                DialogHelper.showMessageDialog(
                                        context,
                                        resources.getString(R.string.error),
                                        result.message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            } else if (result.errorCode == 0) {
                                // Code 0 fills pay_success with two values in order: the amount as
                                // a string, then the transaction id.
                                DialogHelper
                                        .showMessageDialog(context,
                                                resources.getString(R.string.congrats),
                                                String.format(
                                                        resources
                                                                .getString(R.string.pay_success),
                                                        String.valueOf(result.amount),
                                                        result.transId),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                        // On OK it broadcasts the result under the success
                                                        // action and closes the activity.
                                                        // LocalBroadcastManager delivers only to receivers
                                                        // registered in this app process.
                                                        Intent intent = new Intent(
                                                                "com.scoin.payment.success");
                                                        Bundle bundle = new Bundle();
                                                        bundle.putParcelable(
                                                                "com.valraren.gamesdk.trans.result",
                                                                result);
                                                        intent.putExtras(bundle);

                                                        LocalBroadcastManager.getInstance(context)
                                                                .sendBroadcast(intent);
                                                        getActivity().finish();
                                                    }
                                                });
                            }

                            // Code -12 shows a fixed notice. On OK it sends the result under a
                            // separate SMS action and closes the activity. Codes other than 0, -3
                            // and -12 are only tracked, with no dialog.
                            if (result.errorCode == -12) {
                                DialogHelper
                                        .showMessageDialog(context,
                                                resources.getString(R.string.notice),
                                                resources
                                                        .getString(R.string.sms_payment_error_4),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                        Intent intent = new Intent(
                                                                "com.scoin.payment.sms");
                                                        Bundle bundle = new Bundle();
                                                        bundle.putParcelable(
                                                                "com.valraren.gamesdk.trans.result",
                                                                result);

                                                        intent.putExtras(bundle);
                                                        LocalBroadcastManager.getInstance(context)
                                                                .sendBroadcast(intent);
                                                        getActivity().finish();
                                                    }
                                                });
                            }
                        }
                    });
        } else {
            // Explains that SMS cannot be sent. Dismissing the dialog leaves the user on this
            // screen.
            DialogHelper.showMessageDialog(context, resources.getString(R.string.error),
                    resources.getString(R.string.error_cant_send_sms),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    private void requestPolicy() {
        // With no apiClient the policy request is skipped and the policy container stays in its
        // layout state.
        if (apiClient != null) {
            apiClient
                    .getTopupPolicy(requestTag, "sms", createPolicyListener(), createPolicyErrorListener());
        }
    }

    private Response.Listener<JSONObject> createPolicyListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Uses the same cache key as the syntax response, so it can overwrite that entry.
                responseCache.put(requestTag, response.toString());

                if (!((Activity) context).isFinishing() && progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");

                        // May return null or an empty list, and then the container is left
                        // untouched.
                        policies = PolicyItem.fromJson(response);
                        if (policies != null && policies.size() > 0) {
                            for (PolicyItem policy : policies) {
                                // Each policy becomes an expandable view, but it is added only
                                // when both title and content are non-empty. The container is
                                // still made visible even if every item was skipped.
                                TExpandableTextView textView = new TExpandableTextView(context);
                                if (!TextUtils.isEmpty(policy.title) && !TextUtils.isEmpty(policy.content)) {
                                    textView.setContentText(policy.title, policy.content);
                                    // Views are appended and never removed here, so a second
                                    // successful response adds a second copy of each policy.
                                    policyContainer.addView(textView);
                                }
                            }
                            policyContainer.setVisibility(View.VISIBLE);
                        }
                    } else if (errorCode == -2) {
                        // Error code -2: open the login screen again
                        try {
                            String configDataJson = AssetReader
                                    .readFile(context.getPackageName(), "config.sdk");
                            LoginConfig config = LoginConfig
                                    .fromJson(new JSONObject(configDataJson));

                            Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods",
                                    (ArrayList<String>) config.getLoginMethods());
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // As in the syntax listener, other error codes toast the server message,
                        // and a missing "message" key ends in the catch.
                        String message = response.getString("message");
                        EventTracker.trackEvent("TOPUP_POLICY", "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createPolicyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                    // Policy connection errors are reported to AnalyticsTracker as well as
                    // EventTracker, unlike syntax errors.
                    AnalyticsTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("TOPUP_POLICY", "CONNECTION_ERROR", "");
                }

                // A failed policy request also shows the generic maintenance toast, even though
                // the SMS options may still load and work.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
