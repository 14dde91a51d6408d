/*
 * Resets the password of an account that the previous screen routed here because its isForeigner
 * flag is set, using a server-placed missed call plus an OTP. Once the screen is ready it builds
 * the form validator and, when a phone number was passed in, asks the server for a missed call. A
 * successful reply stores the returned keymatch, disables the recall button and starts a
 * two-minute countdown that enables it again. Submitting the form sends the user name, new
 * password, OTP and keymatch, and success shows a dialog that opens the login screen. userPhone,
 * userName and keyMatch are shared by the argument reader, the click handler and the network
 * listeners.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.matchers.PasswordMatchValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.validation.rules.NoSpaceValidator;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwForeignerFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText otpField;
    private ScoinEditText confirmPasswordField;
    private ScoinEditText newPasswordField;
    private ScoinButton forgotPwButton;
    private ScoinButton recallButton;
    private ImageButton backButton;
    private ImageButton closeButton;
    private FormValidator validatorGroup;
    private CountDownTimer countDownTimer;
    /**
     * Holds the bundle from getArguments, and stays null when the fragment was created without
     * one.
     */
    private Bundle arguments;
    /**
     * Defaults to empty so the TextUtils.isEmpty guards treat a missing argument as absent;
     * isEmpty also covers a null read from the bundle.
     */
    private String userPhone = "";
    private String userName = "";
    /**
     * Null until a successful missed-call reply carries data.keymatch, and the reset request is
     * not sent while it is empty.
     */
    private String keyMatch;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_foreigner, container, false);
        confirmPasswordField = (ScoinEditText) rootView.findViewById(R.id.edt_confirm_password);
        newPasswordField = (ScoinEditText) rootView.findViewById(R.id.edt_new_password);
        otpField = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        forgotPwButton = (ScoinButton) rootView.findViewById(R.id.btn_forgot_pw);
        recallButton = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        // Only the back button is usable on this screen; the close button keeps its space in the
        // layout but is hidden.
        closeButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(this);
        forgotPwButton.setOnClickListener(this);
        recallButton.setOnClickListener(this);

        // Must run before onReady sends the first missed-call request, because that
        // request is skipped while userPhone is still empty.
        readArguments();

        // Counts down two minutes before the missed call can be requested again
        countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the remaining time, so 119500 ms left shows as 119 s.
                recallButton.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished / 1000 + " s");
            }

            @Override
            public void onFinish() {
                // Restores the idle label and undoes the setEnabled(false) from a successful
                // missed-call reply.
                recallButton.setText("Nhận lại cuộc gọi nhỡ");
                recallButton.setEnabled(true);
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that no further ticks or finish callbacks update the button after
        // the fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("FORGOT_PW_FOREIGNER");
        AnalyticsTracker.trackScreen(getActivity(), "FORGOT_PW_FOREIGNER");
    }

    @Override
    protected void onReady() {

        // The validator is created here rather than in onCreateView, so the submit click depends
        // on onReady having run.
        validatorGroup = new FormValidator();

        FieldValidator passwordValidator = new FieldValidator(newPasswordField);
        passwordValidator.addRule(new RequiredRule(context));
        PasswordMatchValidator passwordMatchValidator = new PasswordMatchValidator(newPasswordField, confirmPasswordField);
        LengthValidator lengthValidator = new LengthValidator(context, R.string.validator_string_length);
        // The whole value must be 6 to 16 characters long; "abc12" (5) fails and "abc123" (6)
        // passes.
        lengthValidator.setPattern("^.{6,16}$");
        passwordValidator.addRule(lengthValidator);
        passwordValidator.addRule(new NoSpaceValidator(context));

        FieldValidator otpValidator = new FieldValidator(otpField);
        otpValidator.addRule(new RequiredRule(context));

        validatorGroup.addField(passwordValidator);
        validatorGroup.addField(otpValidator);
        // The fields are checked in the order added: new password first, then OTP, then whether
        // the confirmation matches the new password.
        validatorGroup.addField(passwordMatchValidator);

        // Does nothing when no phone number arrived in the arguments.
        requestMissedCall();
    }

    private void requestMissedCall() {
        if (!TextUtils.isEmpty(userPhone)) {
            // New listeners are built on each call; the reset request uses the same requestTag.
            apiClient.requestMissedCall(requestTag, userPhone, missedCallListener(), missedCallErrorListener());
        }
    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            // These are the same keys that ForgotPwFragment writes when it opens this screen.
            if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
                userPhone = getArguments().getString("com.valraren.gamesdk.user_phone");
            }

            if (arguments.containsKey("com.valraren.gamesdk.user_name")) {
                userName = getArguments().getString("com.valraren.gamesdk.user_name");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            // Returns to whatever screen added this one to the back stack.
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_forgot_pw) {
            if (validatorGroup.validate()) {
                // The reset request, and its loading dialog, go out only when a user name was passed
                // in and a missed call has produced a keymatch.
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(keyMatch)) {
                    showProgressDialog("", true);
                    apiClient.forgotPassword(requestTag, userName, newPasswordField.getText().toString(),
                            otpField.getText().toString(), keyMatch, forgotPwListener(),
                            forgotPwErrorListener());
                }

            }
        } else if (viewId == R.id.btn_recall) {
            // With a user name, the missed call is requested again, which still needs a phone
            // number; without one, the screen closes instead.
            if (!TextUtils.isEmpty(userName)) {
                requestMissedCall();
            }else {
                getFragmentManager().popBackStack();
            }
        }
    }

    private Response.Listener<JSONObject> forgotPwListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The raw reply is stored under requestTag, the same key the missed-call reply
                // uses.
                responseCache.put(requestTag, response.toString());

                // Dismisses the loading dialog only while it is showing and the host activity is
                // not finishing; context is cast to Activity for this check.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {

                    // A missing status or error_code throws JSONException, which shows the
                    // maintenance message. Success needs both status true and error_code 0.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("FORGOT_PW", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("FORGOT_PW", "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn lấy lại mật khẩu thành công",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            // Reads config.sdk for this package, parses it into
                                            // LoginConfig, and passes its login methods to the
                                            // login screen under the login.methods key.
                                            String sdkConfigString = AssetReader.readFile(context.getPackageName(), "config.sdk");
                                            LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(sdkConfigString));
                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) loginConfig.getLoginMethods());

                                            // The tag lookup keeps a second login screen from
                                            // being stacked when one already exists.
                                            if (getFragmentManager().findFragmentByTag("fragment_login") == null) {

                                                LoginFragment loginFragment = new LoginFragment();
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                ft.replace(R.id.container, loginFragment, "fragment_login");
                                                ft.addToBackStack(null);
                                                // The arguments are attached before commit, so the
                                                // login screen already has them when it is created.
                                                loginFragment.setArguments(bundle);
                                                ft.commit();
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                    } else {
                        // A failure reply without "message" throws JSONException and shows the
                        // maintenance message.
                        String errorMessage = response.getString("message");
                        EventTracker.trackEvent("FORGOT_PW", "ERROR", errorMessage);
                        AnalyticsTracker.trackEvent("FORGOT_PW", "ERROR", errorMessage);
                        // The server's own failure message is shown to the user as a toast.
                        ToastHelper.show(context, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastHelper.show(context, context.getString(R.string.maintain_error_message));
                }
            }
        };
    }

    private Response.ErrorListener forgotPwErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The tracked detail is the error message when there is one, and an empty string
                // otherwise.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("FORGOT_PW", "CONNECTION_ERROR",
                            error.getMessage());
                    AnalyticsTracker.trackEvent("FORGOT_PW", "CONNECTION_ERROR",
                            error.getMessage());
                } else {
                    EventTracker.trackEvent("FORGOT_PW", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("FORGOT_PW", "CONNECTION_ERROR", "");
                }
                // Every connection failure on the reset request ends with the generic maintenance
                // toast.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    private Response.Listener<JSONObject> missedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Overwrites any earlier stored reply, because both requests share requestTag.
                responseCache.put(requestTag, response.toString());

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // Stays disabled until the countdown's onFinish enables it again.
                        recallButton.setEnabled(false);
                        EventTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");

                        // keymatch is optional; when it is absent, the previous keyMatch is kept,
                        // and a null value means submit sends nothing.
                        if (response.has("data")) {
                            JSONObject dataObj = response.getJSONObject("data");
                            if (dataObj.has("keymatch")) {
                                keyMatch = dataObj.getString("keymatch");
                            }
                        }
                        // The countdown starts only after a successful missed-call reply.
                        countDownTimer.start();
                    } else {
                        // A failure reply is reported through its message; a JSONException from
                        // this block is only printed, with no toast.
                        String errorMessage = response.getString("message");
                        EventTracker.trackEvent("GET_MISSED_CALL", "ERROR", errorMessage);
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL", "ERROR", errorMessage);
                        ToastHelper.show(context, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener missedCallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Uses the same dismissal guard as the other listeners in case a loading dialog is
                // open.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missed-call connection failure is only tracked, and the recall button keeps
                // its current state.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR",
                            error.getMessage());
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR",
                            error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
