/*
 * Collects a phone number, validates it with PhoneRule and routes it by prefix. Numbers beginning
 * with 0, +84 or 84 trigger an OTP request, and a successful response pushes
 * UpdatePhoneNativeFragment; any other number pushes UpdatePhoneForeignerFragment with no server
 * call. Both next screens get this fragment's own arguments Bundle with the entered number added
 * under user_phone, and both are added to the back stack. Error code -2 from the OTP request opens
 * AuthenActivity with the login methods from the config.sdk asset.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.PhoneRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneFragment extends BaseFragment implements View.OnClickListener {

    private ScoinButton btnContinue;
    private ImageButton btnBack;
    private ImageButton btnClose;

    private ScoinEditText phoneInput;

    /**
     * Trimmed number from the last validated tap; the OTP listener reads it later, so it is set
     * before requestOtp is called.
     */
    private String phone;

    private Bundle arguments;

    private FormValidator validator;
    private FieldValidator phoneField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_phone, container, false);

        phoneInput = (ScoinEditText) rootView.findViewById(R.id.edt_phone);
        btnContinue = (ScoinButton) rootView.findViewById(R.id.btn_continue);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);

        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.INVISIBLE);

        btnContinue.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        // The same Bundle object is later written into and handed to the next fragment, so that
        // fragment also receives whatever this one was given, such as the user.
        arguments = getArguments();
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("UPDATE_PHONE_NUMBER");
    }

    @Override
    protected void onReady() {
        // onClick relies on this validator; PhoneRule is the only check, and prefix routing
        // happens only after it passes.
        validator = new FormValidator();
        phoneField = new FieldValidator(phoneInput);
        phoneField.addRule(new PhoneRule(getActivity()));
        validator.addField(phoneField);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_continue) {
            if (validator.validate()) {
                phone = phoneInput.getText().toString().trim();
                // Vietnamese numbers get an OTP, any other number goes to the foreigner flow
                if (phone.startsWith("0") || phone.startsWith("+84") || phone.startsWith("84")) {
                    showProgressDialog("", true);
                    apiClient.requestOtp(requestTag, deviceInfo.getDeviceId(), phone, createOtpListener(), createOtpErrorListener());
                } else {
                    // Dismisses any progress dialog still showing from an earlier OTP request
                    // before switching screens.
                    if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Fragment foreignerFragment = getFragmentManager().findFragmentByTag("update_phone_foreigner");
                    // A screen is pushed only when none with this tag is in the manager yet, so
                    // repeated taps do not stack copies.
                    if (foreignerFragment == null) {
                        foreignerFragment = new UpdatePhoneForeignerFragment();
                        FragmentTransaction t = getFragmentManager().beginTransaction();
                        arguments.putString("com.valraren.gamesdk.user_phone", phone);
                        foreignerFragment.setArguments(arguments);
                        t.replace(R.id.container, foreignerFragment, "update_phone_foreigner");
                        t.addToBackStack(null);
                        t.commit();
                    }
                }
            }
        } else if (id == R.id.btn_back) {
            // Back here finishes the hosting activity rather than popping the back stack, the same
            // as close.
            getActivity().finish();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createOtpListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The raw response text is cached under the request tag before parsing, so it is
                // kept even if parsing fails.
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // A missing error_code or status throws, and the exception is only printed, so
                    // neither a screen change nor a message follows.
                    int errorCode = response.getInt("error_code");
                    boolean status = response.getBoolean("status");
                    if (status && errorCode == 0) {
                        // Success is tracked only when the native screen is actually created, not
                        // when one with this tag already exists.
                        Fragment nativeFragment = getFragmentManager().findFragmentByTag("update_phone_native");
                        if (nativeFragment == null) {
                            EventTracker.trackEvent("GET_OTP", "SUCCESS", "");
                            AnalyticsTracker.trackEvent("GET_OTP", "SUCCESS", "");
                            nativeFragment = new UpdatePhoneNativeFragment();
                            FragmentTransaction t = getFragmentManager().beginTransaction();
                            arguments.putString("com.valraren.gamesdk.user_phone", phone);
                            nativeFragment.setArguments(arguments);
                            t.replace(R.id.container, nativeFragment, "update_phone_native");
                            t.addToBackStack(null);
                            t.commit();
                        }
                    } else if (errorCode == -2) {
                        // error -2: send the user back to the login screen
                        try {
                            // A failure reading or parsing config.sdk is printed and no login
                            // screen opens.
                            String content = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            JSONObject object = new JSONObject(content);
                            LoginConfig config = LoginConfig.fromJson(object);
                            Intent i = new Intent(context, AuthenActivity.class);
                            Bundle args = new Bundle();
                            args.putStringArrayList("com.valraren.gamesdk.login.methods",
                                    (ArrayList<String>) config.getLoginMethods());
                            i.putExtras(args);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // optString returns an empty string when message is absent, so the toast
                        // may be empty.
                        String msg = response.optString("message");
                        EventTracker.trackEvent("GET_OTP", "ERROR", msg);
                        AnalyticsTracker.trackEvent("GET_OTP", "ERROR", msg);
                        ToastHelper.show(context, msg);
                    }
                } catch (JSONException jsonex) {
                    jsonex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createOtpErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null error or one without a message is tracked with an empty label; the user
                // always gets the same fixed error toast.
                if (volleyError == null || TextUtils.isEmpty(volleyError.getMessage())) {
                    EventTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", "");
                } else {
                    EventTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", volleyError.getMessage());
                    AnalyticsTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", volleyError.getMessage());
                }
                ToastHelper.show(context, "Có lỗi xảy ra. Vui lòng thử lại sau !");
            }
        };
    }
}
