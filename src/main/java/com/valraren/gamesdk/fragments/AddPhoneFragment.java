/*
 * Collects a phone number, checks it with PhoneRule, and routes it by prefix. Numbers starting
 * with 0, +84 or 84 get an OTP request, and AddPhoneFragment2 is pushed on success. Any other
 * number goes straight to AddPhoneForeignerFragment for missed-call verification. Both next
 * screens receive this fragment's own argument Bundle with the phone added, so the update type and
 * session travel with it. In LOGIN mode, leaving the screen, or a fixed server message on OTP
 * failure, broadcasts the stored session as a login success before the activity finishes.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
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
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText edtPhone;
    private ScoinButton btnNext;
    private ImageButton btnBack;
    private ImageButton btnClose;

    private FieldValidator fieldValidator;
    private FormValidator validator;

    /**
     * Read only when the key is present. LOGIN decides whether leaving broadcasts the session.
     */
    private SessionType updateType;

    private ScoinSession session;

    private Bundle arguments;

    /**
     * Holds the trimmed input from the last valid tap on next. The OTP reply listener reads it
     * later when pushing the next screen.
     */
    private String phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_phone,
                container, false);

        edtPhone = (ScoinEditText) rootView.findViewById(R.id.edt_phone);

        btnNext = (ScoinButton) rootView.findViewById(R.id.btn_next);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        // The close button is hidden and, unlike next and back, gets no click listener here.
        btnClose.setVisibility(View.INVISIBLE);

        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        readArguments();

        return rootView;
    }

    /**
     * The session is loaded only in LOGIN mode, so it stays null for other update types.
     */
    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();

            if (arguments.containsKey("com.valraren.gamesdk.update_type")) {
                updateType = (SessionType) arguments.get("com.valraren.gamesdk.update_type");
            }

            if (updateType == SessionType.LOGIN) {
                if (arguments.containsKey("com.valraren.gamesdk.user")) {
                    session = arguments.getParcelable("com.valraren.gamesdk.user");
                }
            }
        }
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("ADD_PHONE_NUMBER");
        AnalyticsTracker.trackScreen(getActivity(), "ADD_PHONE_NUMBER");
    }

    @Override
    protected void onReady() {
        validator = new FormValidator();

        fieldValidator = new FieldValidator(edtPhone);
        // PhoneRule must pass before any routing happens, so invalid input never reaches either
        // verification path.
        fieldValidator.addRule(new PhoneRule(getActivity()));
        validator.addField(fieldValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_next) {

            if (validator.validate()) {
                // Trimmed so surrounding spaces do not break the prefix test below.
                phone = edtPhone.getText().toString().trim();

                // For example, "0…", "+84…" and "84…" take the OTP path, while a number starting
                // with "+1" goes to missed-call verification.
                if (phone.startsWith("0") || phone.startsWith("+84") || phone.startsWith("84")) {
                    // get otp
                    showProgressDialog("", true);

                    apiClient.requestOtp(requestTag, deviceInfo.getDeviceId(), phone,
                            createOtpListener(), createOtpErrorListener());
                } else {

                    // This path sends no request, so it only clears a dialog that might still be
                    // showing.
                    if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // foreign number: verify by missed call
                    Fragment foreignerFragment = getFragmentManager().findFragmentByTag("add_phone_foreigner");
                    // If the foreigner screen is already present, for example after a quick double
                    // tap, no second copy is pushed.
                    if (null != foreignerFragment) return;

                    Fragment fragment = new AddPhoneForeignerFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // This writes into the Bundle received as this fragment's arguments, so the
                    // next screen gets the update type, session and phone together.
                    arguments.putString("com.valraren.gamesdk.user_phone", phone);
                    fragment.setArguments(arguments);

                    transaction.replace(R.id.container, fragment, "add_phone_foreigner");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }

        } else if (id == R.id.btn_back) {

            // Back behaves like close: in LOGIN mode the session is broadcast first, so the caller
            // still gets a login result.
            if (updateType == SessionType.LOGIN) {
                Intent accountChangeSession = new Intent("com.scoin.login.success");

                Bundle data = new Bundle();
                data.putParcelable("com.valraren.gamesdk.user", session);
                accountChangeSession.putExtras(data);

                LocalBroadcastManager.getInstance(context).sendBroadcast(accountChangeSession);
                ((Activity) context).finish();
            } else {
                ((Activity) context).finish();
            }

        } else if (id == R.id.btn_close) {

            if (updateType == SessionType.LOGIN) {
                Intent accountChangeSession = new Intent("com.scoin.login.success");

                Bundle data = new Bundle();
                data.putParcelable("com.valraren.gamesdk.user", session);
                accountChangeSession.putExtras(data);

                LocalBroadcastManager.getInstance(context).sendBroadcast(accountChangeSession);
                getActivity().finish();
            } else {
                getActivity().finish();
            }
        }
    }

    private Response.Listener<JSONObject> createOtpListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The raw response is cached under requestTag before parsing, so it is kept even
                // if the fields below are missing.
                responseCache.put(requestTag, jsonObject.toString());

                // The dismiss is guarded so a reply arriving while the activity is finishing does
                // not touch its window.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // Missing error_code or status throws into the JSONException handler, which
                    // only prints. The dialog is already gone and the user sees nothing.
                    int errorCode = jsonObject.getInt("error_code");
                    boolean status = jsonObject.getBoolean("status");

                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("GET_OTP", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_OTP", "SUCCESS", "");

                        // Same double-push guard as the foreigner path, keyed by the
                        // "add_phone_native" tag.
                        Fragment addPhoneFragment2 = getFragmentManager().findFragmentByTag("add_phone_native");
                        if (null != addPhoneFragment2) return;

                        Fragment fragment = new AddPhoneFragment2();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // The phone stored at tap time is added to the shared arguments Bundle
                        // before the next screen receives it.
                        arguments.putString("com.valraren.gamesdk.user_phone", phone);

                        fragment.setArguments(arguments);
                        transaction.replace(R.id.container, fragment, "add_phone_native");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else if (errorCode == -2) {
                        // error code -2: reopen the login screen
                        try {
                            // If the config cannot be read or parsed, the error is printed and the
                            // user stays on this screen.
                            String jsonConfig = AssetReader.readFile(context.getPackageName(), "config.sdk");

                            JSONObject config = new JSONObject(jsonConfig);
                            LoginConfig loginConfig = LoginConfig.fromJson(config);

                            Intent authenIntent = new Intent(context, AuthenActivity.class);
                            Bundle extras = new Bundle();
                            extras.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) loginConfig.getLoginMethods());
                            authenIntent.putExtras(extras);

                            context.startActivity(authenIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        String message = jsonObject.getString("message");

                        // In LOGIN mode only, this one exact server message ends the flow as a
                        // login success instead of showing an error. Any other text, or a
                        // non-LOGIN mode, falls through to the toast.
                        if (TextUtils.equals("Số điện thoại đã tồn tại", message) && updateType == SessionType.LOGIN) {
                            Intent accountChangeSession = new Intent("com.scoin.login.success");

                            Bundle data = new Bundle();
                            data.putParcelable("com.valraren.gamesdk.user", session);
                            accountChangeSession.putExtras(data);

                            LocalBroadcastManager.getInstance(context).sendBroadcast(accountChangeSession);
                            getActivity().finish();
                        } else {

                            // All other failures are tracked and shown to the user as a toast.
                            EventTracker.trackEvent("GET_OTP", "ERROR", message);
                            ToastHelper.show(context, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createOtpErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null error or empty message is tracked with an empty label, so the event is
                // still recorded.
                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    EventTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", volleyError.getMessage());
                    AnalyticsTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", volleyError.getMessage());
                } else {
                    EventTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_OTP", "CONNECTION_ERROR", "");
                }

                // Every network failure shows the same maintenance message, whatever the cause.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
