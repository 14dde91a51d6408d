/*
 * Shows the in-app products passed in through the fragment arguments, lets the user buy one,
 * consumes each purchase and reports it to the backend. onSetup reads the store key and the
 * arguments, then starts the IabHelper. When setup succeeds, inventoryListener either consumes an
 * item the user already owns or fills purchaseItems for the list. A list tap starts the purchase
 * flow; its result comes back through onActivityResult to purchaseListener, which hands the
 * purchase to consumeListener, and that listener logs analytics and calls
 * apiClient.logInAppPurchase. billingHelper is the shared liveness flag: onDestroy sets it to null
 * and every billing callback returns early when it is null.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.ScoinAmountAdapter;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.models.GooglePlayProduct;
import com.valraren.gamesdk.models.IconInfo;
import com.valraren.gamesdk.models.PaymentItem;
import com.valraren.gamesdk.models.PolicyItem;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.util.IabHelper;
import com.valraren.gamesdk.util.IabResult;
import com.valraren.gamesdk.util.Inventory;
import com.valraren.gamesdk.util.Purchase;
import com.valraren.gamesdk.util.SkuDetails;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back and close buttons and as the item listener for the
 * product list. context, apiClient, deviceInfo, progressDialog, rootView and requestTag are
 * inherited, not declared here.
 */
public class InAppPurchaseFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * onItemClick indexes products by the tapped row position, so rows must come from
     * purchaseItems filled in the same order as products, which inventoryListener does.
     */
    private ListView productList;
    private Bundle args;
    /**
     * Built in onCreateView over the purchaseItems list itself. inventoryListener therefore only
     * appends to that list and calls notifyDataSetChanged; replacing the list would leave the
     * adapter showing the old one.
     */
    private ScoinAmountAdapter adapter;
    private List<PaymentItem> purchaseItems = new ArrayList<>();
    private Resources resources;
    /**
     * Created in onSetup and set to null in onDestroy. The setup, inventory, consume and purchase
     * callbacks check it for null to learn that the fragment was destroyed while an async billing
     * call was still running.
     */
    private IabHelper billingHelper;
    /**
     * Read from the "icon" argument and may stay null. It is handed to the adapter, and its
     * currency field is put into the success message, with an empty string when it is absent.
     */
    private IconInfo icon;
    /**
     * Sent unchanged with every purchase log request. It stays the empty string when the argument
     * is missing.
     */
    private String partnerInfo = "";

    /**
     * Receives one TExpandableTextView per policy that has both a title and content. It is made
     * visible only when the policy response parses to at least one policy.
     */
    private LinearLayout policyContainer;
    private List<PolicyItem> policies = new ArrayList<>();
    private ImageButton backButton, closeButton;
    /**
     * Read from arguments. onSetup iterates it without a null check, so the fragment must be
     * created with the payment argument.
     */
    private List<GooglePlayProduct> products;

    /**
     * Filled from products in onSetup and passed to the inventory query. inventoryListener then
     * expects SKU details for every one of these SKUs.
     */
    final ArrayList<String> skuList = new ArrayList<>();

    @Override
    protected void onSetup() {

        // The key is read before the helper is built because the IabHelper constructor takes it.
        // If the meta-data entry is absent the key comes back null, and it is empty if the lookup
        // fails.
        String skey = readStoreKey();

        readArguments();
        EventTracker.trackScreen("PAYMENT_INAPP");
        AnalyticsTracker.trackScreen(getActivity(), "PAYMENT_INAPP");

        resources = context.getResources();

        // skuList keeps the same order as products. onSetup appends to it, so each call adds every
        // SKU again.
        for (GooglePlayProduct product : products) {
            skuList.add(product.sku);
        }

        Log.d("InAppPurchaseFragment", "Creating IAB helper.");
        billingHelper = new IabHelper(getActivity(), skey);

        // enable debug logging
        billingHelper.enableDebugLogging(true);

        // inventoryListener dismisses this dialog once the list is built. The policy response
        // handlers dismiss the same dialog, so it can close before the inventory arrives.
        showProgressDialog("", false);

        Log.d("InAppPurchaseFragment", "Starting setup.");
        // Setup is asynchronous, so this listener can run after onDestroy; the null check below
        // covers that case.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("InAppPurchaseFragment", "Setup finished.");

                // A failed setup is only tracked. No inventory is queried, so the list stays
                // empty.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    EventTracker.trackEvent("INAPP_SETUP", "ERROR", result.getMessage());
                    AnalyticsTracker.trackEvent("INAPP_SETUP", "ERROR", result.getMessage());
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) {
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("InAppPurchaseFragment", "Setup successful. Querying inventory.");
                // No further billing calls happen until inventoryListener runs.
                billingHelper.queryInventoryAsync(true, skuList, inventoryListener);
            }
        });
    }

    /**
     * Each key is optional. A missing key leaves its field at the initial value: "" for
     * partnerInfo and null for products and icon. If there are no arguments at all, args stays
     * null as well.
     */
    private void readArguments() {
        if (getArguments() != null) {
            args = getArguments();

            if (args.containsKey("com.valraren.gamesdk.partner.info")) {
                partnerInfo = args.getString("com.valraren.gamesdk.partner.info");
            }

            if (args.containsKey("com.valraren.gamesdk.payment.gp")) {
                products = args.getParcelableArrayList("com.valraren.gamesdk.payment.gp");
            }

            if (args.containsKey("icon")) {
                icon = args.getParcelable("icon");
            }
        }
    }

    // The store key is kept reversed in the application meta-data.
    private String readStoreKey() {
        // The key starts empty and is returned that way when the package lookup fails. Only a
        // non-empty meta-data value is reversed character by character; for example "abc" would
        // become "cba".
        String skey = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                // getString gives null when the entry is absent. TextUtils.isEmpty treats null as
                // empty, so no reversal is attempted and null is returned.
                skey = bundle.getString("ggkey");
                if (!TextUtils.isEmpty(skey)) {
                    skey = new StringBuilder(skey).reverse().toString();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Both failures are only logged, and the caller still receives the initial empty key.
            Log.e(requestTag, "Cant load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(requestTag, "Cant to load meta-data, NullPointer: " + e.getMessage());
        }

        return skey;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d("InAppPurchaseFragment", "Destroying helper.");
        // Disposing and nulling the helper here is what every billing callback's null check
        // depends on to stop work after destruction.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("InAppPurchaseFragment", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query is only tracked. The list stays empty and the progress dialog is
                // not dismissed on this path.
                EventTracker.trackEvent("INAPP_QUERY_INVENTORU", "ERROR", result.getMessage());
                AnalyticsTracker.trackEvent("INAPP_QUERY_INVENTORU", "ERROR", result.getMessage());
                return;
            }

            try {
                EventTracker.trackEvent("INAPP_QUERY_INVENTORY", "SUCCESS", "");
                AnalyticsTracker.trackEvent("INAPP_QUERY_INVENTORY", "SUCCESS", "");
                // Walks products in order. The first owned purchase that passes verifyPurchase is
                // consumed, and the method returns at once. In that case the list is not refreshed
                // and the dialog stays up while consumeListener takes over. Every other product
                // becomes a PaymentItem in purchaseItems.
                for (GooglePlayProduct product : products) {
                    Purchase purchase = inventory.getPurchase(product.sku);
                    if (purchase != null) {
                        Log.e("Status", "" + purchase.getPurchaseState());
                    }

                    // Is there an owned item that still has to be consumed?
                    if (purchase != null && verifyPurchase(purchase)) {
                        Log.d("InAppPurchaseFragment", "We have item. Consuming it." + product.sku);

                        // Since we have item, we should consume it.
                        billingHelper.consumeAsync(purchase, consumeListener);
                        return;
                    } else {
                        // The SKU details supply the store-formatted price string. product.amount
                        // and product.price come from the arguments instead.
                        SkuDetails skuDetail = inventory.getSkuDetails(product.sku);

                        PaymentItem paymentItem = new PaymentItem();
                        // amount is the figure that reappears in the success message. price is the
                        // backend price string that is later sent to the server.
                        paymentItem.setAmount(product.amount); // amount
                        paymentItem.setDisplayPrice(skuDetail.getPrice()); // price
                        paymentItem.setSkuDetails(skuDetail);
                        paymentItem.setMarket("gp");
                        paymentItem.setPrice(product.price);
                        paymentItem.setSku(product.sku);
                        purchaseItems.add(paymentItem);
                    }
                }
                // The adapter holds purchaseItems itself, so notifying it is enough to show the
                // new rows.
                adapter.notifyDataSetChanged();
                // The dialog is dismissed only when it exists, its activity is not finishing and
                // it is still showing. This keeps dismiss from being called on a dialog whose
                // window is going away. The same guard appears in every response handler below.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Log.d("InAppPurchaseFragment", "Initial inventory query finished; enabling main UI.");
            } catch (Exception ex) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    // Listener for consuming the item
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("InAppPurchaseFragment", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                return;
            }

            // Analytics and the backend report happen only after the purchase is consumed, not
            // when it is bought.
            if (result.isSuccess()) {
                // If consumption succeeded, proceed purchase.
                Log.d("InAppPurchaseFragment", "Consumption successful. Provisioning.");
                // The consumed SKU is matched against every product. A SKU listed twice in
                // products would be logged and reported to the backend twice.
                String purchaseItem = purchase.getSku();
                if (products != null && products.size() > 0) {
                    for (GooglePlayProduct product : products) {
                        // Despite its name, this local holds product.price. That value is used for
                        // the purchase value sent to the analytics loggers below.
                        String amount = product.price;
                        String _tag = product.sku;

                        if (TextUtils.equals(_tag, purchaseItem)) {
                            EventTracker.trackEvent("INAPP_COMSUME", "SUCCESS", "");
                            AppEventsLogger fbLogger = AppEventsLogger.newLogger(context);
                            fbLogger.logEvent("INAPP_PAYMENT");
                            // Long.valueOf parses the price as a whole number. A price of "20000"
                            // logs a purchase of 20000 in the VND currency. A non-numeric price
                            // throws NumberFormatException here, before the backend call is made.
                            fbLogger.logPurchase(BigDecimal.valueOf(Long.valueOf(amount)),
                                    Currency.getInstance("VND"));

                            // Call facebook log event
                            if (!TextUtils.isEmpty(deviceInfo.getAdvertisingId())) {
                                apiClient.logFacebookEvent(deviceInfo.getUserId(), deviceInfo.getAccountName(), deviceInfo
                                        .getAdvertisingId(), "fb_mobile_purchase", "" + product.price, createLogEventListener(),
                                        createLogEventErrorListener());
                            } else {
                                // getAdvertisingIdInfo must not run on the main thread, so it runs
                                // in doInBackground. onPostExecute then continues on the main
                                // thread with the result.
                                new AsyncTask<Void, Void, String>() {

                                    @Override
                                    protected String doInBackground(
                                            Void... params) {

                                        AdvertisingIdClient.Info adInfo = null;
                                        try {
                                            adInfo = AdvertisingIdClient
                                                    .getAdvertisingIdInfo(context.getApplicationContext());
                                        } catch (GooglePlayServicesNotAvailableException e) {
                                            // Google Play services is not available
                                            // entirely.
                                            e.printStackTrace();
                                        } catch (GooglePlayServicesRepairableException e) {

                                            e.printStackTrace();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Every failure above leaves adInfo null, and getId on
                                        // null throws, which is caught here. As a result the task
                                        // yields null instead of crashing.
                                        String aid = null;
                                        try {
                                            aid = adInfo.getId();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return aid;
                                    }

                                    @Override
                                    protected void onPostExecute(String aid) {
                                        onAdvertisingIdFetched(aid);
                                    }

                                    protected void onAdvertisingIdFetched(
                                            String advertisingId) {
                                        // A null or empty id skips the event entirely. A fetched
                                        // id is stored on deviceInfo, so later purchases take the
                                        // direct branch above.
                                        if (!TextUtils
                                                .isEmpty(advertisingId)) {
                                            deviceInfo.setAdvertisingId(advertisingId);
                                            apiClient.logFacebookEvent(deviceInfo.getUserId(), deviceInfo
                                                            .getAccountName(), advertisingId,
                                                    "fb_mobile_purchase", "" + amount,
                                                    createLogEventListener(), createLogEventErrorListener());
                                        }
                                    }

                                }.execute();
                            }

                            // Call api purchase
                            progressDialog.show();
                            // The order id is sent on its own and again after the item type. The
                            // package name, SKU and token are joined by pipes, as in
                            // "pkg|sku|token". The success listener receives product.amount as
                            // text and the icon currency, or "" when there is no icon. This runs
                            // right after the dialog is shown, and either response listener
                            // dismisses it.
                            apiClient.logInAppPurchase(requestTag,
                                    deviceInfo.getAccessToken(), partnerInfo, product.price,
                                    purchase.getOrderId(), purchase.getItemType() + ",TransID: " + purchase.getOrderId(),
                                    purchase.getPackageName() + "|" + purchase.getSku() + "|" + purchase.getToken(),
                                    createPurchaseLogListener(String.valueOf(product.amount), icon == null ? "" : icon.currency),
                                    createPurchaseErrorListener());
                        }
                    }
                }
            } else {
                // A failed consumption is only tracked. Nothing is reported to the backend, and if
                // the store still lists the item as owned, the next inventory query will try to
                // consume it before building the list.
                EventTracker.trackEvent("INAPP_COMSUME", "ERROR", result.getMessage());
                AnalyticsTracker.trackEvent("INAPP_COMSUME", "ERROR", result.getMessage());
            }

            Log.d("InAppPurchaseFragment", "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Reached through onActivityResult once the store's purchase screen returns.
            Log.d("InAppPurchaseFragment", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) {
                return;
            }

            // A failed or rejected purchase is only tracked. Nothing is consumed or reported to
            // the backend.
            if (result.isFailure()) {
                EventTracker.trackEvent("INAPP_PURCHASE", "ERROR", result.getMessage());
                AnalyticsTracker.trackEvent("INAPP_PURCHASE", "ERROR", result.getMessage());
                return;
            }
            if (!verifyPurchase(purchase)) {
                EventTracker.trackEvent("INAPP_PURCHASE", "ERROR_VERIFY", result.getMessage());
                AnalyticsTracker.trackEvent("INAPP_PURCHASE", "ERROR_VERIFY", result.getMessage());
                return;
            }

            // Begin consumption flow
            billingHelper.consumeAsync(purchase, consumeListener);

            Log.d("InAppPurchaseFragment", "Purchase successful.");
        }
    };

    // Listener for log fb event
    private Response.Listener<JSONObject> createLogEventListener() {
        // The facebook event report succeeds only when status is true and error_code is 0. Error
        // code -2 is ignored here without tracking. A response missing any of the read keys throws
        // JSONException, which is only printed.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                Log.i("InAppPurchaseFragment", response.toString());
                try {
                    int errorCode = response.getInt("error_code");
                    boolean status = response.getBoolean("status");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("LOG_FB_EVENT", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("LOG_FB_EVENT", "SUCCESS", "");
                    } else {
                        if (errorCode != -2) {
                            String err = response.getString("message");
                            EventTracker.trackEvent("LOG_FB_EVENT", "ERROR", err);
                            AnalyticsTracker.trackEvent("LOG_FB_EVENT", "ERROR", err);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createLogEventErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A Volley error may carry no message, so an empty label is tracked in that case.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("LOG_FB_EVENT", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("LOG_FB_EVENT", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("LOG_FB_EVENT", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("LOG_FB_EVENT", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    // No verification is done here; every purchase is accepted.
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        return true;
    }

    @Override
    protected void onReady() {

        // Policies are requested once the view is ready, separately from the billing setup. Their
        // handlers share the same progress dialog.
        requestPolicies();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inapp_purchase, null);
        productList = (ListView) rootView.findViewById(R.id.list_ggplay_amount);
        // The adapter gets purchaseItems while it is still empty. Rows appear only after
        // inventoryListener appends to the list and notifies the adapter.
        adapter = new ScoinAmountAdapter(icon, context, purchaseItems);
        productList.setAdapter(adapter);
        productList.setOnItemClickListener(this);
        policyContainer = (LinearLayout) rootView.findViewById(R.id.policy_info_container);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes products directly, relying on purchaseItems having been built
        // in the same order.
        GooglePlayProduct product = products.get(position);
        // While another async billing operation is running, the tap starts nothing, yet the START
        // event below is still tracked.
        if (!billingHelper.isAsyncInProgress()) {
            // launch the purchase UI flow.
            // We will be notified of completion via purchaseListener
            billingHelper.launchPurchaseFlow(getActivity(), product.sku, 10001, purchaseListener, "");
        }
        EventTracker.trackEvent("INAPP_PURCHASE", "START", "ITEM: " + product.sku + "  AMOUNT: " + product.price);
        AnalyticsTracker.trackEvent("INAPP_PURCHASE", "START", "ITEM: " + product.sku + "  AMOUNT: " + product.price);
    }

    /**
     * amount and currency are captured for the success message. Everything else comes from the
     * server response.
     */
    private Response.Listener<JSONObject> createPurchaseLogListener(final String amount, final String currency) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                Log.d("InAppPurchaseFragment", response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int err_code = response.getInt("error_code");
                    // Success needs status true and error_code 0. If ScoinTransResult.deserialize
                    // returns null, no dialog or broadcast follows and the fragment stays open.
                    if (status && err_code == 0) {
                        EventTracker.trackEvent("INAPP_LOG", "SUCCESS", "");
                        final ScoinTransResult result = ScoinTransResult.deserialize(response);

                        if (result != null) {
                            // The format arguments are the server-confirmed result.amount, the
                            // product amount passed in, and the currency, in that order. For
                            // example, with result.amount 100, amount "100" and no icon, the
                            // arguments are "100", "100" and "".
                            DialogHelper.showMessageDialog(context,
                                    context.getResources().getString(R.string.congrats),
                                    String.format(context.getResources().getString(R.string.ggplay_payment_success),
                                            String.valueOf(result.amount), amount, currency),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            // Notify local receivers of the successful payment
                                            Intent paymentSuccessIntent = new Intent("com.scoin.payment.success");
                                            // The result travels under the trans.result key. Only
                                            // receivers registered with LocalBroadcastManager in
                                            // this process receive it, and the broadcast is sent
                                            // before the activity finishes.
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("com.valraren.gamesdk.trans.result", result);
                                            paymentSuccessIntent.putExtras(bundle);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(paymentSuccessIntent);
                                            getActivity().finish();
                                        }
                                    });
                        }
                    } else {
                        // A server-side error message is shown to the user as a toast and is also
                        // tracked.
                        String err = response.getString("message");
                        ToastHelper.show(context, err);
                        EventTracker.trackEvent("INAPP_LOG", "ERROR", err);
                        AnalyticsTracker.trackEvent("INAPP_LOG", "ERROR", err);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener createPurchaseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A connection failure closes the dialog so the user is not left blocked. Unlike
                // the policy error handler, no toast is shown here.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("INAPP_LOG", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("INAPP_LOG", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("INAPP_LOG", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("INAPP_LOG", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("InAppPurchaseFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Once the helper has been disposed, the result is dropped and super is not called.
        if (billingHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper, so pass it on
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("InAppPurchaseFragment", "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back pops only this fragment off the back stack, while close finishes the whole
        // activity.
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_close) {
            getActivity().finish();
        }

    }

    private void requestPolicies() {
        // Without an apiClient nothing is requested, and the policy container keeps whatever
        // visibility the layout gives it.
        if (apiClient != null) {
            apiClient.getTopupPolicy(requestTag, "inapp", createPolicyListener(), createPolicyErrorListener());
        }
    }

    private Response.Listener<JSONObject> createPolicyListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                Log.i("InAppPurchaseFragment", response.toString());
                // Closing the shared dialog here can hide it while the inventory query is still in
                // progress.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    int errorCode = response.getInt("error_code");
                    boolean status = response.getBoolean("status");

                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        // The parsed list replaces the field. An empty or null result leaves the
                        // container as it was.
                        policies = PolicyItem.fromJson(response);
                        if (policies != null && policies.size() > 0) {
                            for (PolicyItem policy : policies) {
                                TExpandableTextView policyView = new TExpandableTextView(context);
                                // A policy missing its title or its content gets a view that is
                                // never added. The container is still shown when at least one
                                // policy was parsed, even if no view was added.
                                if (!TextUtils.isEmpty(policy.title) && !TextUtils.isEmpty(policy.content)) {
                                    policyView.setContentText(policy.title, policy.content);
                                    policyContainer.addView(policyView);
                                }
                            }
                            policyContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // error_code -2: send the user back to the login screen
                        if (errorCode == -2) {
                            // read the SDK configuration
                            try {
                                String configString = AssetReader.readFile(context.getPackageName(), "config.sdk");
                                LoginConfig config = LoginConfig.fromJson(new JSONObject(configString));

                                // Start AuthenActivity
                                Intent authenIntent = new Intent(context, AuthenActivity.class);
                                Bundle extras = new Bundle();
                                // The cast only succeeds when getLoginMethods returns an
                                // ArrayList. Otherwise the ClassCastException falls to the catch
                                // below.
                                extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                                authenIntent.putExtras(extras);
                                context.startActivity(authenIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other errors are tracked and shown to the user as a toast with the
                            // server's message.
                            String err = response.getString("message");
                            EventTracker.trackEvent("TOPUP_POLICY", "ERROR", err);
                            AnalyticsTracker.trackEvent("TOPUP_POLICY", "ERROR", err);
                            ToastHelper.show(context, err);
                        }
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
                // A connection failure for policies also shows the generic maintenance message.
                // The purchase list keeps working either way.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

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
