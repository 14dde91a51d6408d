/*
 * Runs the card top-up payment screen: it loads the card types and top-up policies from the API
 * client and sends the serial and code the user enters for the chosen card type. onCreateView
 * binds the views and click handlers. onSetup reads the partner info from the arguments. onReady
 * then sets up required-field validation, starts the card list and policy requests, and reads the
 * icon info, notice and card list from the arguments. The card list, payment and policy requests
 * each have a Volley listener pair; each pair caches the raw response under requestTag, dismisses
 * the shared progress dialog, logs the outcome to EventTracker and AnalyticsTracker, and on
 * error_code -2 opens AuthenActivity with the login methods read from config.sdk. A successful
 * payment also logs a purchase event, then shows a dialog whose button sends a local success
 * broadcast and finishes the activity.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.CardTypeAdapter;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.RequestQueueHolder;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.models.AmountInfo;
import com.valraren.gamesdk.models.CardInfo;
import com.valraren.gamesdk.models.CardType;
import com.valraren.gamesdk.models.PolicyItem;
import com.valraren.gamesdk.models.ScoinTransResult;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ExpandCollapseAnimation;
import com.valraren.gamesdk.widgets.OnEditTextActionListener;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;
import com.valraren.gamesdk.widgets.TExpandableTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the arguments bundle cached by loadArguments; it is set only when getArguments returns
     * a bundle.
     */
    private Bundle args;
    private ScoinEditText cardCodeInput;
    private ScoinEditText cardSerialInput;
    private ScoinButton payButton;
    private ImageButton backButton;
    private ImageButton closeButton;
    private Spinner cardSpinner;
    private CardTypeAdapter cardAdapter;
    /**
     * Holds the server's card types followed by one prompt entry with id -1, so the last index is
     * always the prompt once the list has loaded.
     */
    private List<CardType> cardTypes;
    /**
     * Built in onReady and used by the pay branch of onClick, so a pay tap only works after
     * onReady has run.
     */
    private com.valraren.gamesdk.validation.FormValidator validator;
    /**
     * Replaced in onReady by the parcelable list stored under the payment card key; it becomes
     * null if the bundle lacks that key.
     */
    private ArrayList<CardInfo> cardList = new ArrayList();
    private LinearLayout cardInfoContainer;
    private ScoinTextView showDetailsButton;
    private LayoutInflater inflater;
    /**
     * Read from the "icon" argument in onReady. Its type decides whether showCardInfo renders the
     * in-game amount as text ("STRING") or loads value as an image URL.
     */
    private com.valraren.gamesdk.models.IconInfo iconInfo;
    /**
     * A single view from the layout, reused for every card type: showCardInfo re-adds it to
     * cardInfoContainer whenever the selected type has a notice.
     */
    private ScoinTextView noticeText;
    private String partnerInfo = "";
    private String paymentNotice = "";
    private LinearLayout policyContainer;
    /**
     * Replaced by the parsed list when the policy request succeeds; each usable item becomes one
     * expandable view in policyContainer.
     */
    private List<PolicyItem> policies = new ArrayList();
    /**
     * showCardInfo makes this visible once a real card type (id other than -1) is selected, which
     * lets the user reach the details toggle.
     */
    private RelativeLayout showDetailsLayout;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        this.rootView = layoutInflater.inflate(R.layout.fragment_card_payment, container, false);
        this.cardCodeInput = (ScoinEditText) this.rootView.findViewById(R.id.edt_card_code);
        this.cardSerialInput = (ScoinEditText) this.rootView.findViewById(R.id.edt_card_serial);
        this.cardSpinner = (Spinner) this.rootView.findViewById(R.id.spn_card);
        this.payButton = this.rootView.findViewById(R.id.btn_pay);
        this.backButton = this.rootView.findViewById(R.id.btn_back);
        this.closeButton = this.rootView.findViewById(R.id.btn_close);
        this.cardInfoContainer = this.rootView.findViewById(R.id.card_info_container);
        this.showDetailsButton = this.rootView.findViewById(R.id.btn_show_details);
        this.noticeText = this.rootView.findViewById(R.id.tv_notice);
        this.policyContainer = this.rootView.findViewById(R.id.policy_info_container);
        this.showDetailsLayout = this.rootView.findViewById(R.id.rl_show_details);
        // Each position maps to the adapter's card type. The prompt entry (id -1) is ignored, so
        // the details keep the last real selection. Any exception, for example a selection event
        // before cardAdapter is set, is caught and the selection is dropped.
        this.cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Card type at the selected spinner position; the id check below filters out
                    // the prompt entry.
                    CardType cardType = cardAdapter.getCardType(position);
                    if (cardType.id != -1)
                        showCardInfo(cardType);
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.payButton.setOnClickListener(this);
        this.showDetailsButton.setOnClickListener(this);
        // The arrow starts in the closed state; the animation end callback in onClick swaps it to
        // match the container's visibility.
        this.showDetailsButton.setActionIconId(R.drawable.ic_arrow_close_blue);
        // Taps on the action icon are forwarded through performClick, so they reach the
        // btn_show_details branch of onClick like a tap on the text.
        this.showDetailsButton.setListener(new OnEditTextActionListener() {
            @Override
            public void onEditActionClick(View view) {
                view.performClick();
            }
        });
        this.backButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        // Kept so that showCardInfo can inflate one row per amount later, outside onCreateView.
        this.inflater = layoutInflater;
        return this.rootView;
    }


    @Override
    protected void onSetup() {
        // partnerInfo is read from the arguments only here. Until then it stays "",
        // and that empty value is what payByCard sends.
        loadArguments();
        // The screen is reported under the same name to both trackers, so the two reports line up.
        EventTracker.trackScreen("PAYMENT_CARD");
        AnalyticsTracker.trackScreen(getActivity(), "PAYMENT_CARD");
    }

    /**
     * If there are no arguments or the partner key is missing, partnerInfo keeps its current
     * value.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            this.args = getArguments();
            if (this.args.containsKey("com.valraren.gamesdk.partner.info"))
                this.partnerInfo = this.args.getString("com.valraren.gamesdk.partner.info");
        }
    }


    /**
     * Rebuilds the details for one card type: it clears the container, adds the notice view if
     * there is a notice, then adds one inflated row per amount. Example: a type with a notice and
     * two amounts leaves three children. A null type changes nothing.
     */
    private void showCardInfo(CardType data) {
        if (data != null) {
            this.cardInfoContainer.removeAllViews();
            this.showDetailsLayout.setVisibility(View.VISIBLE);
            List<AmountInfo> list = data.amounts;
            if (!TextUtils.isEmpty(data.notice)) {
                this.noticeText.setText(data.notice);
                this.noticeText.setVisibility(View.VISIBLE);
                this.cardInfoContainer.addView(this.noticeText);
            } else {
                this.noticeText.setVisibility(View.GONE);
            }
            for (AmountInfo amountInfo : list) {
                View view = this.inflater.inflate(R.layout.list_card_info_item, null);
                view.setPadding(0, 10, 0, 0);
                ScoinTextView amountTextview = view.findViewById(R.id.txt_amount);
                NetworkImageView virtualCurrencyIcon = view.findViewById(R.id.img_virtual_currency_icon);
                ScoinTextView ingameAmountTextview = view.findViewById(R.id.txt_ingame_amount);
                ScoinTextView promotionTextview = view.findViewById(R.id.tv_promotion);
                ScoinTextView currencyTextview = view.findViewById(R.id.tv_currency);
                // The card face value goes through AssetReader.formatAmount into the send_format
                // string, with the literal currency symbol as the second format argument.
                amountTextview.setText(String.format(getResources().getString(R.string.send_format), AssetReader.formatAmount(amountInfo.amount), "\u0111"));
                // A "STRING" icon shows the in-game amount as formatted text followed by the
                // currency name taken from iconInfo.value. Any other type hides the text currency,
                // loads iconInfo.value as an image and shows the raw amount with a "+" prefix.
                // Example: an ingameAmount of 500 is shown as "+500" in the image branch.
                if (TextUtils.equals(this.iconInfo.type, "STRING")) {
                    ingameAmountTextview.setVisibility(View.VISIBLE);
                    virtualCurrencyIcon.setVisibility(View.GONE);
                    ingameAmountTextview.setText("" + AssetReader.formatAmount(amountInfo.ingameAmount));
                    // A positive promotion shows the promotion amount and strikes through the
                    // in-game amount. The flags are taken from the promotion view, with the
                    // strike-through bit OR'd in.
                    if (amountInfo.promotion > 0) {
                        promotionTextview.setText("" + AssetReader.formatAmount(amountInfo.promotion));
                        promotionTextview.setVisibility(View.VISIBLE);
                        ingameAmountTextview.setPaintFlags(promotionTextview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    currencyTextview.setText("" + this.iconInfo.value);
                } else {
                    ingameAmountTextview.setVisibility(View.GONE);
                    virtualCurrencyIcon.setVisibility(View.VISIBLE);
                    // NetworkImageView fetches the image through the shared ImageLoader from
                    // RequestQueueHolder.
                    virtualCurrencyIcon.setImageUrl(this.iconInfo.value, RequestQueueHolder.getImageLoader());
                    ingameAmountTextview.setText("+" + String.valueOf(amountInfo.ingameAmount));
                    if (amountInfo.promotion > 0) {
                        promotionTextview.setText("" + AssetReader.formatAmount(amountInfo.promotion));
                        promotionTextview.setVisibility(View.VISIBLE);
                        ingameAmountTextview.setPaintFlags(promotionTextview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
                this.cardInfoContainer.addView(view);
            }
        }
    }


    @Override
    protected void onReady() {
        // Two fields, card code and card serial, each with one RequiredRule; validate() in onClick
        // must pass for both before any payment request is sent.
        this.validator = new com.valraren.gamesdk.validation.FormValidator();
        com.valraren.gamesdk.validation.FieldValidator cardCodeField = new com.valraren.gamesdk.validation.FieldValidator(this.cardCodeInput);
        cardCodeField.addRule(new RequiredRule(this.context));
        com.valraren.gamesdk.validation.FieldValidator cardSerialField = new com.valraren.gamesdk.validation.FieldValidator(this.cardSerialInput);
        cardSerialField.addRule(new RequiredRule(this.context));
        this.validator.addField(cardCodeField);
        this.validator.addField(cardSerialField);
        // Both requests share progressDialog, and both success listeners dismiss it, so whichever
        // response arrives first closes the dialog.
        requestCardList();
        loadPolicies();
        // The arguments are read after the requests start. A missing bundle or key throws, the
        // exception is caught, and the remaining assignments are skipped, so iconInfo may stay
        // null.
        try {
            Bundle bundle = getArguments();
            this.iconInfo = bundle.getParcelable("icon");
            if (bundle.containsKey("com.valraren.gamesdk.payment.notice"))
                this.paymentNotice = bundle.getString("com.valraren.gamesdk.payment.notice");
            this.cardList = bundle.getParcelableArrayList("com.valraren.gamesdk.payment.card");
        } catch (Exception exception) {
        }
    }


    /**
     * Shows the progress dialog before the request so the user waits for the card types; the card
     * list listeners dismiss it.
     */
    private void requestCardList() {
        showProgressDialog("", false);
        this.apiClient.getCardList(this.requestTag, this.deviceInfo.getAccessToken(), cardListListener(), cardListErrorListener());
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id of the tapped view: pay, back, close and the details toggle,
        // which are the buttons wired in onCreateView.
        int viewId = view.getId();
        if (viewId == R.id.btn_pay) {
            if (this.validator.validate()) {
                showProgressDialog("", false);
                // Whatever spinner item is selected is cast to CardType, and its id is sent as a
                // string, followed by the serial and then the code.
                CardType cardType = (CardType) this.cardSpinner.getSelectedItem();
                this.apiClient.payByCard(this.requestTag, this.deviceInfo.getAccessToken(), this.partnerInfo, String.valueOf(cardType.id), this.cardSerialInput.getText().toString(), this.cardCodeInput.getText().toString(), paymentListener(), paymentErrorListener());
                // The START event is logged after the request has been queued, so it is recorded
                // even if the request later fails.
                EventTracker.trackEvent("PAYMENT_CARD", "START", "");
            }
        } else if (viewId == R.id.btn_back) {
            // Returns to the previous fragment on the back stack; close, below, ends the whole
            // hosting activity instead.
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_close) {
            getActivity().finish();
        } else if (viewId == R.id.btn_show_details) {
            // Runs a 300 ms expand or collapse animation on the details container. When it ends,
            // the arrow icon is set from the resulting visibility: open arrow when visible, closed
            // arrow when gone.
            ExpandCollapseAnimation collapseAnimation = new ExpandCollapseAnimation(this.cardInfoContainer, 300, new ExpandCollapseAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    if (cardInfoContainer.getVisibility() == View.VISIBLE) {
                        showDetailsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0,
                                R.drawable.ic_arrow_open_blue, 0);
                        return;
                    }
                    if (cardInfoContainer.getVisibility() == View.GONE)
                        showDetailsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info, 0,
                                R.drawable.ic_arrow_close_blue, 0);
                }
            });
            this.cardInfoContainer.startAnimation(collapseAnimation);
        }
    }

    /**
     * Builds the success listener for the card list request. Volley delivers an Object, which is
     * cast to JSONObject.
     */
    private Response.Listener<JSONObject> cardListListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                boolean status;
                // The raw body is cached under requestTag. Every listener in this class writes to
                // that same key, so the latest response replaces earlier ones.
                responseCache.put(requestTag, response.toString());
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // If "status" or "error_code" is missing, a JSONException is thrown; it is
                    // printed, and the spinner stays empty.
                    status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("GET_CARD_LIST", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_CARD_LIST", "SUCCESS", "");
                        // Example: three server types plus the prompt gives four entries, and
                        // selection index 3 shows the prompt first. Because its id is -1,
                        // onItemSelected does not fill the details.
                        cardTypes = CardType.fromJson(response);
                        if (cardTypes != null && cardTypes.size() > 0) {
                            // prompt entry appended after the real card types
                            cardTypes.add(new CardType(-1, "Ch\u1ecdn lo\u1ea1i th\u1ebb"));
                            cardAdapter = new CardTypeAdapter(context, R.layout.card_item, cardTypes);
                            cardAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                            cardSpinner.setAdapter(cardAdapter);
                            cardSpinner.setSelection(cardTypes.size() - 1);
                            // The serial and code inputs become focusable only once a non-empty
                            // card list has arrived.
                            cardSerialInput.setFocusableInTouchMode(true);
                            cardSerialInput.setFocusable(true);
                            cardCodeInput.setFocusableInTouchMode(true);
                            cardCodeInput.setFocusable(true);
                        }
                    } else {
                        // Code -2 sends the user to login. The login methods are read from the
                        // config.sdk asset, and the List is cast to ArrayList because
                        // putStringArrayList requires one. Any failure is printed and the user
                        // stays on this screen.
                        if (errorCode == -2) {
                            try {
                                String content = AssetReader.readFile(context.getPackageName(), "config.sdk");
                                LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(content));
                                List<String> lp = loginConfig.getLoginMethods();
                                Intent mIntent = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) lp);
                                mIntent.putExtras(bundle);
                                context.startActivity(mIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other failure shows the server's message; if "message" is
                            // absent, the JSONException goes to the catch below.
                            String errorMsg = response.getString("message");
                            EventTracker.trackEvent("GET_CARD_LIST", "ERROR", errorMsg);
                            AnalyticsTracker.trackEvent("GET_CARD_LIST", "ERROR", errorMsg);
                            ToastHelper.show(context, errorMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles network or transport failures. The event carries the Volley message, or an empty
     * string if there is none, and the user always sees the generic maintenance message.
     */
    private Response.ErrorListener cardListErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_CARD_LIST", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_CARD_LIST", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_CARD_LIST", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_CARD_LIST", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Builds the success listener for the payment request. It follows the same status and
     * error_code rules as the card list listener.
     */
    private Response.Listener<JSONObject> paymentListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                boolean status;
                responseCache.put(requestTag, response.toString());
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // The purchase is logged locally through the Facebook SDK logger, and also
                        // server-side as fb_mobile_purchase through apiClient with the advertising
                        // id.
                        AppEventsLogger.newLogger(context)
                                .logEvent("CARD_PAYMENT");

                        // A stored advertising id is used directly; otherwise it is fetched in the
                        // background first.
                        if (!TextUtils.isEmpty(deviceInfo.getAdvertisingId())) {
                            apiClient.logFacebookEvent(deviceInfo.getClientId(), deviceInfo.getUserId(), deviceInfo.getAdvertisingId(), "fb_mobile_purchase", "1", logEventListener(), logEventErrorListener());
                        } else {
                            // fetch the advertising id first, then log the purchase event with it
                            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... params) {
                                    String advertisingId = null;
                                    AdvertisingIdClient.Info info = null;
                                    try {
                                        info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                                    } catch (GooglePlayServicesNotAvailableException e) {
                                        e.printStackTrace();
                                    } catch (GooglePlayServicesRepairableException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        advertisingId = info.getId();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return advertisingId;
                                }

                                @Override
                                protected void onPostExecute(String advertisingId) {
                                    onAdvertisingIdReady(advertisingId);
                                }

                                // Runs on the main thread after the fetch. An empty or null id
                                // means no purchase event is sent; a valid id is stored in
                                // deviceInfo so later payments skip the fetch.
                                protected void onAdvertisingIdReady(String adsId) {
                                    if (!TextUtils.isEmpty(adsId)) {
                                        deviceInfo.setAdvertisingId(adsId);
                                        apiClient.logFacebookEvent(deviceInfo.getClientId(), deviceInfo.getUserId(), adsId, "fb_mobile_purchase", "1", logEventListener(), logEventErrorListener());
                                    }
                                }
                            };

                            asyncTask.execute();
                        }
                        EventTracker.trackEvent("PAYMENT_CARD", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("PAYMENT_CARD", "SUCCESS", "");
                        // If deserialize returns null, no dialog is shown, so no broadcast is sent
                        // and the activity stays open.
                        final ScoinTransResult result = ScoinTransResult.deserialize(response);
                        if (result != null) {
                            // Example: amount 50000 and transaction id "T1" fill pay_success, but
                            // a non-empty server "message" replaces that text entirely.
                            String message = String.format(context.getString(R.string.pay_success), String.valueOf(result.amount), result.transId);
                            if (!TextUtils.isEmpty(response.optString("message"))) {
                                message = response.getString("message");
                            }
                            // The success broadcast and finish() happen only when this dialog's
                            // button is pressed. A success without a message shows pay_success
                            // with the amount and transaction id.
                            if (!TextUtils.isEmpty(message)) {
                                DialogHelper.showMessageDialog(context, context.getResources().getString(R.string.congrats), message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // LocalBroadcastManager delivers only to receivers
                                        // registered in this process. The transaction result
                                        // travels under "com.valraren.gamesdk.trans.result".
                                        Intent intent = new Intent("com.scoin.payment.success");
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("com.valraren.gamesdk.trans.result", result);
                                        intent.putExtras(bundle);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        // Ends the hosting activity only after the broadcast has
                                        // been sent.
                                        getActivity().finish();
                                    }
                                });
                            }
                        }
                    } else if (errorCode == -2) {
                        // Same re-login path as the card list listener: login methods from
                        // config.sdk are passed to AuthenActivity.
                        try {
                            String content = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(content));
                            List<String> lp = loginConfig.getLoginMethods();
                            Intent mIntent = new Intent(context, AuthenActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) lp);
                            mIntent.putExtras(bundle);
                            context.startActivity(mIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Other errors are logged with the server message and shown as a toast;
                        // the form stays filled so the user can retry.
                        String errorMsg = response.getString("message");
                        EventTracker.trackEvent("PAYMENT_CARD", "ERROR", errorMsg);
                        AnalyticsTracker.trackEvent("PAYMENT_CARD", "ERROR", errorMsg);
                        ToastHelper.show(context, errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A payment transport failure only logs and shows the maintenance message; it does not retry
     * the request.
     */
    private Response.ErrorListener paymentErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("PAYMENT_CARD", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("PAYMENT_CARD", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("PAYMENT_CARD", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("PAYMENT_CARD", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Records the server-side Facebook event outcome only. It neither touches the progress dialog
     * nor shows anything, and code -2 is ignored without logging.
     */
    private Response.Listener<JSONObject> logEventListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            protected void handleResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());

                try {
                    int errorCode;
                    errorCode = response.getInt("error_code");
                    if (response.getBoolean("status") && errorCode == 0) {
                        EventTracker.trackEvent("LOG_FB_EVENT", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("LOG_FB_EVENT", "SUCCESS", "");
                    } else if (errorCode != -2) {
                        String errorMsg = response.getString("message");
                        EventTracker.trackEvent("LOG_FB_EVENT", "ERROR", errorMsg);
                        AnalyticsTracker.trackEvent("LOG_FB_EVENT", "ERROR", errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failed event log is tracked only; the user is not told, because the payment has already
     * succeeded by this point.
     */
    private Response.ErrorListener logEventErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

    /**
     * The policy request is skipped when apiClient is null. "card" selects the card top-up
     * policies.
     */
    private void loadPolicies() {
        if (this.apiClient != null) {
            this.apiClient.getTopupPolicy(this.requestTag, "card", policyListener(), policyErrorListener());
        }
    }

    private Response.Listener<JSONObject> policyListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            // Parses the policy list and adds one expandable view per item that has both a title
            // and content. The container is shown whenever the list is non-empty, even if every
            // item was skipped.
            protected void handleResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    int errorCode;
                    boolean status = response.getBoolean("status");
                    errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("TOPUP_POLICY", "SUCCESS", "");
                        policies = PolicyItem.fromJson(response);
                        if (policies != null && policies.size() > 0) {
                            for (PolicyItem item : policies) {
                                // A view is created for every item, but it is added to the
                                // container only when both text fields are present.
                                TExpandableTextView expandableTextView = new TExpandableTextView(context);
                                if (!TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(item.content)) {
                                    expandableTextView.setContentText(item.title, item.content);
                                    policyContainer.addView(expandableTextView);
                                }
                            }

                            policyContainer.setVisibility(View.VISIBLE);
                        }
                    } else if (errorCode == -2) {
                        // send the user back to the login screen
                        try {
                            String config = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            JSONObject configData = new JSONObject(config);
                            LoginConfig loginConfig = LoginConfig.fromJson(configData);
                            List<String> loginMethods = loginConfig.getLoginMethods();
                            Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle args = new Bundle();
                            args.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) loginMethods);
                            intent.putExtras(args);
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Policy errors use the same message toast as the other requests, so a
                        // failed policy load is visible to the user.
                        String errorMsg = response.getString("message");
                        EventTracker.trackEvent("TOPUP_POLICY", "ERROR", errorMsg);
                        AnalyticsTracker.trackEvent("TOPUP_POLICY", "ERROR", errorMsg);
                        ToastHelper.show(context, errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Dismisses the shared dialog too, since a policy failure may arrive before the card list
     * response.
     */
    private Response.ErrorListener policyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
