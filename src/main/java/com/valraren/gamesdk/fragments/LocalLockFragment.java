/*
 * Runs the lock or unlock flow for an account. onCreateView reads the UserInfo argument, picks the
 * action opposite to the account's current state and at once asks the server for a one-time code;
 * it closes the screen if there is no phone. onReady adds a required-field check on the code
 * input, and the update button sends code, token and action to lockAccount only when that check
 * passes. Each success callback stores the raw response in responseCache under requestTag; the
 * callbacks log the outcome to both trackers, then show a message, reopen login or finish the
 * screen.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock/unlock screen for local accounts. It asks the server to send an SMS code to the account's
 * phone and sends the entered code to apiClient.lockAccount.
 */
public class LocalLockFragment extends BaseFragment implements View.OnClickListener {
    private ScoinEditText otpInput;
    private FormValidator formValidator;

    /**
     * Both stay null when no UserInfo argument is given; a null phone closes the screen before any
     * request is made.
     */
    private String phoneNumber;
    private String lockAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_security_local, container, false);

        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        ScoinButton buttonUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        ImageButton buttonBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        ((ImageButton) rootView.findViewById(R.id.btn_close)).setVisibility(View.INVISIBLE);
        buttonUpdate.setOnClickListener(this);
        buttonBack.setOnClickListener(this);

        // lockAction is the opposite of the account's current locked state.
        UserInfo accountInfo = getArguments() == null ? null : (UserInfo) getArguments().get("com.valraren.gamesdk.user");
        if (accountInfo != null) {
            phoneNumber = accountInfo.phone;
            lockAction = accountInfo.isLocked ? "unlock" : "lock";
        }

        // Covers both a missing argument and an empty phone; finish() ends the host activity,
        // while this view is still returned.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
        } else {
            // Sent on every creation of the view, including recreation after a configuration
            // change.
            apiClient.requestLockOtp(requestTag, deviceInfo.getAccessToken(), createOtpListener(), createOtpErrorListener());
        }
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("LOCK_ACCOUNT");
        AnalyticsTracker.trackScreen(getActivity(), "LOCK_ACCOUNT");
    }

    @Override
    protected void onReady() {
        // Built in onReady, after onCreateView, so otpInput already exists; a click can only
        // arrive after that.
        formValidator = new FormValidator();
        FieldValidator otpFieldValidator = new FieldValidator(otpInput);
        otpFieldValidator.addRule(new RequiredRule(getActivity()));
        formValidator.addField(otpFieldValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            if (formValidator.validate()) {
                // Cancelable, so the user can close the dialog while the request is still running;
                // the listeners still fire afterwards.
                showProgressDialog("", true);
                apiClient.lockAccount(requestTag, deviceInfo.getAccessToken(), otpInput.getText().toString(), lockAction, null,
                        createLockUpdateListener(), createLockUpdateErrorListener());
            }
        } else if (id == R.id.btn_back) {
            getActivity().finish();
        }
    }

    private void dismissProgress() {
        // Skips the dismiss while the activity is finishing, since the response can arrive after
        // the screen has closed.
        if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private static String label(VolleyError error) {
        // Returns an empty label when the error or its message is null, so the trackers never
        // receive null.
        return error == null || error.getMessage() == null ? "" : error.getMessage();
    }

    private Response.Listener<JSONObject> createLockUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                dismissProgress();
                try {
                    // getBoolean and getInt throw if a key is missing or can't be converted; the
                    // catch below only prints the trace, and the user sees nothing.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // Any lockAction other than unlock, including null, is tracked as
                    // LOCK_ACCOUNT.
                    String event = "unlock".equals(lockAction) ? "UNLOCK_ACCOUNT" : "LOCK_ACCOUNT";
                    // Success needs both status true and error_code 0; for example, status true
                    // with error_code 5 falls through to the message branch.
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent(event, "SUCCESS", "");
                        AnalyticsTracker.trackEvent(event, "SUCCESS", "");
                        String message = "unlock".equals(lockAction) ? "Chúc mừng bạn đã mở khóa cập nhật thông tin thành công"
                                : "Chúc mừng bạn đã khóa cập nhật thông tin thành công";
                        DialogHelper.showMessageDialog(context, "Thông báo", message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((Activity) context).finish();
                                // Posted after finish(), which only schedules the close, so
                                // listeners still hear that the account data changed.
                                EventBus.getDefault().post(new AccountChangedEvent(""));
                            }
                        });
                    } else if (errorCode == -2) {
                        try {
                            // Error code -2 reopens the login screen from config.sdk in the same
                            // way ScoinGameSDK.login does; this screen stays open, and no event is
                            // tracked.
                            String configText = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(configText));
                            Intent intent = new Intent(context, AuthenActivity.class);
                            // The cast holds because LoginConfig keeps its methods in an
                            // ArrayList.
                            intent.putStringArrayListExtra("com.valraren.gamesdk.login.methods", (ArrayList<String>) loginConfig.getLoginMethods());
                            context.startActivity(intent);
                        } catch (Exception e) {
                            // Any failure reading or parsing the config only prints a trace, and
                            // no login screen appears.
                            e.printStackTrace();
                        }
                    } else {
                        // getString throws when message is missing, which sends control to the
                        // outer catch with no toast.
                        String message = response.getString("message");
                        EventTracker.trackEvent(event, "ERROR", message);
                        AnalyticsTracker.trackEvent(event, "ERROR", message);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createLockUpdateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                EventTracker.trackEvent("LOCK_ACCOUNT", "CONNECTION_ERROR", label(error));
                AnalyticsTracker.trackEvent("LOCK_ACCOUNT", "CONNECTION_ERROR", label(error));
                // Every connection error passes the same maintenance string to ToastHelper, not
                // the error text.
                ToastHelper.show(getActivity(), getActivity().getString(R.string.maintain_error_message));
            }
        };
    }

    private Response.Listener<JSONObject> createOtpListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                // optBoolean defaults to false and optInt to -1 here, so a response lacking either
                // key counts as not sent.
                boolean sent = response.optBoolean("status") && response.optInt("error_code", -1) == 0;
                String message = response.optString("message");
                EventTracker.trackEvent("GET_OTP", sent ? "SUCCESS" : "ERROR", sent ? "" : message);
                AnalyticsTracker.trackEvent("GET_OTP", sent ? "SUCCESS" : "ERROR", sent ? "" : message);
                if (!sent) {
                    // A missing or empty message falls back to a fixed generic error text.
                    ToastHelper.show(context, TextUtils.isEmpty(message) ? "Có lỗi xảy ra. Vui lòng thử lại sau !" : message);
                }
            }
        };
    }

    private Response.ErrorListener createOtpErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only tracked: no message is shown, and the code field stays usable, so the user
                // can still submit a code.
                EventTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", label(error));
                AnalyticsTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", label(error));
            }
        };
    }
}
