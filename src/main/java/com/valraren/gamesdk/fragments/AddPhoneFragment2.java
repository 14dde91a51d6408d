/*
 * Confirms adding a phone number to the current account with a one-time code. The screen explains
 * how to text for the code, offers a button that opens a prefilled SMS, and validates the code
 * field with a RequiredRule before calling apiClient.addPhoneNumber. A successful reply shows a
 * dialog that finishes the activity and posts AccountChangedEvent. error_code -2 opens
 * AuthenActivity with login methods from the config.sdk asset, and other failures show the server
 * message. sessionType and session from the arguments decide whether a login-success broadcast
 * carries the session out. onClick needs formValidator, which is created only in onReady.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneFragment2 extends BaseFragment implements View.OnClickListener {

    private ScoinButton buttonUpdate;
    private ImageButton buttonBack;
    private ImageButton buttonClose;
    private ScoinEditText otpInput;
    private ScoinTextView noteText;
    private ScoinButton buttonSmsRight;
    private ScoinTextView smsLeftText;

    /**
     * Holds only otpFieldValidator; its validate() result is the only check in onClick before the
     * request is sent.
     */
    private FormValidator formValidator;
    private FieldValidator otpFieldValidator;

    private Bundle arguments;
    /**
     * Set only when sessionType is LOGIN and the user argument exists, otherwise null; it is read
     * only in the LOGIN branches of close and success.
     */
    private ScoinSession session;

    /**
     * Read from the update_type argument; stays null when there are no arguments or the key is
     * missing, and then close and success take the non-LOGIN path.
     */
    private SessionType sessionType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_phone_native, container, false);

        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        noteText = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        smsLeftText = (ScoinTextView) rootView.findViewById(R.id.btn_sms_left);

        readArguments();

        // Setup text; span offsets follow the layout of the lbl_receive_otp and lbl_sms_syntax texts
        String noteStr = String.format(context.getResources().getString(R.string.lbl_receive_otp), "MOB OTP " + deviceInfo.getAccountName());
        Spannable spanRText = new SpannableString(noteStr);
        // The first span starts at offset 89 and is 8 + name length long, which is the length of
        // the inserted "MOB OTP " plus name, so it colours that text only if the format slot sits
        // at offset 89. The second span is 5 characters and starts 4 after the first ends. For the
        // name "abc" the spans are 89 to 100 and 104 to 109. If the formatted text is shorter than
        // these ends, setSpan throws IndexOutOfBoundsException.
        spanRText.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 89, 8 + 89 + deviceInfo.getAccountName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRText.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 101 + deviceInfo.getAccountName().length(), 106 + deviceInfo.getAccountName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText.setText(spanRText);


        String smsSyntax = String.format(context.getResources().getString(R.string.lbl_sms_syntax), deviceInfo.getAccountName());
        Spannable spanText = new SpannableString(smsSyntax);
        // With an account name of "abc", the first span covers 0 to 11 and the second runs from 16
        // to the end of smsSyntax. Both offsets move with the name length.
        spanText.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 0, 8 + deviceInfo.getAccountName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(0xFF4FC1E9), 13 + deviceInfo.getAccountName().length(), smsSyntax.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsLeftText.setText(spanText);

        buttonUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        buttonSmsRight = (ScoinButton) rootView.findViewById(R.id.btn_sms_right);
        buttonBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        buttonClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        buttonClose.setVisibility(View.INVISIBLE);

        buttonUpdate.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        buttonClose.setOnClickListener(this);
        buttonSmsRight.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("ADD_PHONE_NUMBER_NATIVE");
        AnalyticsTracker.trackScreen(getActivity(), "ADD_PHONE_NUMBER_NATIVE");
    }

    /**
     * Reads the update type and, only for LOGIN, the parcelable session under the user key; with
     * no arguments both fields stay null. The cast throws ClassCastException if update_type holds
     * something other than a SessionType.
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            sessionType = (SessionType) arguments.get("com.valraren.gamesdk.update_type");
            if (sessionType == SessionType.LOGIN) {
                if (arguments.containsKey("com.valraren.gamesdk.user")) {
                    session = arguments.getParcelable("com.valraren.gamesdk.user");
                }
            }
        }

    }

    @Override
    protected void onReady() {
        formValidator = new FormValidator();

        otpFieldValidator = new FieldValidator(otpInput);
        otpFieldValidator = new FieldValidator(otpInput);
        otpFieldValidator.addRule(new RequiredRule(getActivity()));

        formValidator.addField(otpFieldValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // A failed validation sends nothing; otherwise the progress dialog shown here is
            // dismissed by whichever listener receives the outcome.
            if (formValidator.validate()) {
                showProgressDialog("", true);
                // Sends the access token with the code exactly as typed; new listener objects are
                // built for each request.
                apiClient.addPhoneNumber(requestTag, deviceInfo.getAccessToken(), otpInput.getText().toString(), createUpdateListener(), createUpdateErrorListener());
            }
        } else if (id == R.id.btn_sms_right) {
            try {
                // Opens an SMS app addressed to the number in the URI with the body "MOB OTP
                // <account name>", the same text the note highlights. The empty catch swallows
                // failures such as ActivityNotFoundException when no app handles smsto, so the tap
                // then does nothing.
                Uri uri = Uri.parse("smsto:8030");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", "MOB OTP " + deviceInfo.getAccountName());
                startActivity(it);
            } catch (Exception e) {
            }
        } else if (id == R.id.btn_back) {
            // Returns to the previous fragment on the back stack instead of closing the activity.
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            // In LOGIN mode the session is broadcast on com.scoin.login.success before finishing,
            // so a receiver still gets the logged-in user even though no phone was added.
            if (sessionType == SessionType.LOGIN) {
                Bundle data = new Bundle();
                Intent intent = new Intent("com.scoin.login.success");
                data.putParcelable("com.valraren.gamesdk.user", session);
                intent.putExtras(data);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                getActivity().finish();
            }else {
                getActivity().finish();
            }
        }
    }

    private Response.Listener<JSONObject> createUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // The raw reply is cached under requestTag before parsing, so it is stored even
                // when the JSON lacks the expected keys.
                responseCache.put(requestTag, response.toString());
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // A missing status or error_code key throws JSONException, which the catch at
                    // the end only prints, so the user then sees no message.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "SUCCESS", "");

                        // Nothing leaves the screen until the user taps the dialog button.
                        // finish() does not stop the handler, so the AccountChangedEvent is still
                        // posted after it.
                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (sessionType == SessionType.LOGIN) {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.scoin.login.success").putExtra("com.valraren.gamesdk.user", session));
                                }
                                ((Activity) context).finish();

                                EventBus.getDefault().post(new AccountChangedEvent(""));
                            }
                        });
                    } else {
                        // The AuthenActivity is started on top and this fragment is left open. A
                        // failure to read or parse the asset, or a login-method list that is not
                        // an ArrayList, is caught and only printed.
                        if (errorCode == -2) {
                            try {
                                String configText = AssetReader.readFile(context.getPackageName(), "config.sdk");
                                LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(configText));
                                Intent intent = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList) loginConfig.getLoginMethods());
                                intent.putExtras(bundle);

                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            String message = response.getString("message");

                            EventTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "ERROR", message);
                            AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "ERROR", message);

                            ToastHelper.show(getActivity(), message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createUpdateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is closed under the same guard as on the success path. The error text
                // is tracked when present, but the user always sees the generic
                // maintain_error_message string and never the VolleyError text.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", error.getMessage());
                }else {
                    EventTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_NATIVE", "CONNECTION_ERROR", "");
                }

                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
