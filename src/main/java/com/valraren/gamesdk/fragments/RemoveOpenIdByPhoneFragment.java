/*
 * Shows a screen where a user detaches a linked Facebook or Google account by confirming a
 * one-time code received by SMS. onCreateView inflates the layout and reads the account type, user
 * and optional temporary name from the fragment arguments. It then renders two instruction texts
 * with highlighted spans. onReady builds the validator that the complete button depends on, and a
 * valid code is sent through apiClient.removeOpenIdByPhone together with the device id and the
 * account type label. The success listener caches the raw response, then either confirms the
 * removal, posts an AccountChangedEvent and finishes the host activity, or toasts the server
 * message; the error listener toasts a generic message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.models.AccountType;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener and dispatches on view id for the back, complete and SMS
 * buttons.
 */
public class RemoveOpenIdByPhoneFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText otpInput;
    private ScoinTextView noteText, smsSyntaxText, headerText;
    private ScoinButton smsButton, completeButton;
    private ImageButton backButton, closeButton;

    /**
     * These start as empty strings so the span offsets, the request label and the SMS body still
     * have values when an argument is absent; loadArguments overwrites them.
     */
    private String userName = "", openId = "", accountTypeName = "";
    private FormValidator validator;

    private AccountType accountType;
    private UserInfo userInfo;
    private Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_remove_acc_by_phone_native, container, false);
        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        noteText = (ScoinTextView) rootView.findViewById(R.id.tv_note1);
        smsSyntaxText = (ScoinTextView) rootView.findViewById(R.id.btn_sms_left);
        smsButton = (ScoinButton) rootView.findViewById(R.id.btn_sms_right);
        completeButton = (ScoinButton) rootView.findViewById(R.id.btn_complete);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        // INVISIBLE hides the close button but keeps its space in the layout, unlike GONE.
        closeButton.setVisibility(View.INVISIBLE);
        headerText = (ScoinTextView) rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");

        smsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        // This must run before the span code below, because both the formatted text and the span
        // offsets depend on openId and userName.
        loadArguments();

        // Highlight the variable parts of the SMS instructions; offsets follow the string resource layout
        String remindSyntax = String.format(context.getResources().getString(R.string.lbl_sms_syntax_remove_acc), AssetReader.formatDisplayText(this.openId), userName);
        SpannableString destinationSpannableString = new SpannableString(remindSyntax);
        // The first highlighted range runs from openId length + 48 to openId length + 55 +
        // userName length. For example, with an openId of 10 characters and a userName of 5, it
        // covers characters 58 up to 70. Both ends must stay within the formatted string, or
        // setSpan throws.
        destinationSpannableString.setSpan(new ForegroundColorSpan(0xFF4FC1E9), this.openId.length()+48, this.openId.length() + 55 + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        destinationSpannableString.setSpan(new StyleSpan(Typeface.BOLD), this.openId.length() + 48, this.openId.length() + 55 + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second range starts five characters after the first ends and runs to the end of the
        // string. With the same lengths of 10 and 5, it covers character 75 onward.
        destinationSpannableString.setSpan(new ForegroundColorSpan(0xFF4FC1E9), this.openId.length()+60 + userName.length(), remindSyntax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        destinationSpannableString.setSpan(new StyleSpan(Typeface.BOLD), this.openId.length()+60 + userName.length(), remindSyntax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText.setText(destinationSpannableString);

        String smsSyntax = String.format(context.getResources().getString(R.string.sms_syntax_remove_acc), userName);
        SpannableString smsSyntaxSpan = new SpannableString(smsSyntax);
        // The username part is styled from 0 to userName length + 7, and the tail from userName
        // length + 11 to the end. A 5-character name gives the ranges 0 to 12 and 16 to the end,
        // which leaves four characters unstyled between them.
        smsSyntaxSpan.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 0, userName.length()+7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSyntaxSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, userName.length() + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSyntaxSpan.setSpan(new ForegroundColorSpan(0xFF4FC1E9), userName.length() + 11, smsSyntax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSyntaxSpan.setSpan(new StyleSpan(Typeface.BOLD), userName.length() + 11, smsSyntax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsSyntaxText.setText(smsSyntaxSpan);

        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("REMOVE_OPENID_BY_PHONE");
        AnalyticsTracker.trackScreen(getActivity(), "REMOVE_OPENID_BY_PHONE");
    }

    @Override
    protected void onReady() {

        // The validator is assigned only here, so the complete button's branch in onClick relies
        // on this method having run first. An empty OTP field fails RequiredRule.
        validator = new FormValidator();
        FieldValidator validateOTP = new FieldValidator(otpInput);
        validateOTP.addRule(new RequiredRule(context));
        validator.addField(validateOTP);
    }

    /**
     * accountTypeName stays "" for any type other than FACEBOOK or GOOGLE, and openId stays ""
     * when no user is passed, as does userName without a temporary name. The temporary name, when
     * present, takes precedence over the user's stored name.
     */
    private void loadArguments() {
        if(getArguments() != null) {
            arguments = getArguments();
            if(arguments != null) {
                if(arguments.containsKey("com.valraren.openid.acc.type")) {
                    // Bundle.get returns Object, so a value of another type stored under this key
                    // would throw ClassCastException at this cast.
                    accountType = (AccountType) arguments.get("com.valraren.openid.acc.type");
                    if(accountType == AccountType.FACEBOOK) {
                        accountTypeName = "facebook";
                    } else if(accountType == AccountType.GOOGLE) {
                        accountTypeName = "google";
                    }
                }

                if(arguments.containsKey("com.valraren.gamesdk.user")) {
                    userInfo = (UserInfo) arguments.get("com.valraren.gamesdk.user");
                    if(userInfo != null)
                        openId = userInfo.openId;
                }

                if(arguments.containsKey("com.valraren.gamesdk.user.name.temp")) {
                    userName = (String) arguments.get("com.valraren.gamesdk.user.name.temp");
                } else if (userInfo != null) {
                    userName = userInfo.username;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            // Back pops this fragment from the back stack without sending anything.
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_complete) {
            // The request is sent only after the OTP passes RequiredRule. The progress dialog opened
            // here is closed by both listeners.
            if(validator.validate()) {
                showProgressDialog("", true);
                // requestTag tags the request and also serves as the key under which the success
                // listener caches the response.
                apiClient.removeOpenIdByPhone(requestTag, deviceInfo.getDeviceId(),
                        otpInput.getText().toString(), accountTypeName, createSuccessListener(), createErrorListener());
            }
        } else if (viewId == R.id.btn_sms_right) {
            if(!TextUtils.isEmpty(userName)) {
                // The number is appended to "smsto:" to form the recipient URI. Any exception
                // here, such as having no app that handles ACTION_SENDTO, is swallowed, so the tap
                // then does nothing.
                try {
                    Uri uri = Uri.parse("smsto:" + 8030);
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    smsIntent.putExtra("sms_body", "MID DT " + userName);
                    startActivity(smsIntent);
                } catch (Exception e) {}
            } else {
                // With no username there is nothing to put in the SMS body, so the screen is
                // closed instead.
                getFragmentManager().popBackStack();
            }
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // The response is cached before the status check, so failed responses are cached
                // under requestTag as well.
                responseCache.put(requestTag, response.toString());

                // Dismissal is skipped when the activity is finishing, because touching a dialog
                // window of a finishing activity can throw. The cast assumes context is an
                // Activity.
                if (progressDialog != null && !((Activity)context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // Both keys are required. A missing or mistyped key throws JSONException,
                    // which is only printed below, so the user sees no message although the
                    // progress dialog is already gone.
                    boolean status = response.getBoolean("status");
                    int error_code = response.getInt("error_code");
                    if (status && error_code == 0) {
                        EventTracker.trackEvent("REMOVE_OPENID_PHONE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE", "SUCCESS", "");
                        DialogHelper.showMessageDialog(context, "Thông báo", "Gỡ tài khoản thành công",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Listeners are told the account changed before the host
                                        // activity is finished; the event carries an empty string.
                                        EventBus.getDefault().post(new AccountChangedEvent(""));
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                    }
                                });
                    } else {
                        // optString yields an empty string when "message" is absent, so the toast
                        // and the tracked label may be empty.
                        String error = response.optString("message");
                        EventTracker.trackEvent("REMOVE_OPENID_PHONE", "ERROR", error);
                        AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE", "ERROR", error);
                        ToastHelper.show(context, error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        return success;
    }

    private Response.ErrorListener createErrorListener() {

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError err) {
                if (progressDialog != null && !((Activity)context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The tracked label is the Volley error's message when it has one, and an empty
                // string otherwise.
                if (err != null && !TextUtils.isEmpty(err.getMessage())) {
                    EventTracker.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", err.getMessage());
                    AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", err.getMessage());
                } else {
                    EventTracker.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE", "CONNECTION_ERROR", "");
                }

                // The user sees the same generic string resource whatever the cause of the network
                // error.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };

        return error;
    }
}
