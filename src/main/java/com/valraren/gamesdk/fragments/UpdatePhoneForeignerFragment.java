/*
 * Runs the phone-update step for numbers outside the Vietnamese prefixes. On creation it reads the
 * target phone and an optional user from the arguments and asks the server for a missed call to
 * that phone. A successful missed-call response supplies a keymatch value and starts a two-minute
 * countdown that keeps the recall button disabled. Tapping update validates the OTP field and
 * sends the device id, current phone, optional ID number, OTP, keymatch and target phone to
 * updatePhone. On success the hosting activity finishes and an AccountChangedEvent is posted;
 * error code -2 opens AuthenActivity with the login methods from the config.sdk asset.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneForeignerFragment extends BaseFragment implements View.OnClickListener {

    private ScoinButton btnUpdate;
    private ScoinButton btnRecall;
    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinEditText otpInput;
    private ScoinEditText idInput;
    private ScoinEditText currentPhoneInput;

    private UserInfo user;
    /**
     * Target phone passed in under the user_phone key; without it the screen pops itself off the
     * back stack and no missed call is requested.
     */
    private String userPhone;
    /**
     * Set from data.keymatch of a successful missed-call response and sent with the update
     * request; it stays null until such a response arrives, and a later success without keymatch
     * keeps the earlier value.
     */
    private String keyMatch;

    private Bundle arguments;

    private FormValidator validator;
    private FieldValidator otpField;

    /**
     * Countdown started after each successful missed-call request; it is cancelled in onDestroy so
     * its ticks stop writing to the button once the fragment is destroyed.
     */
    private CountDownTimer recallTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_phone_foreigner, container, false);

        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        currentPhoneInput = (ScoinEditText) rootView.findViewById(R.id.edt_current_phone);
        idInput = (ScoinEditText) rootView.findViewById(R.id.edt_id);

        // A value under the user key that is not a UserInfo lands in the catch below, which leaves
        // user null and the ID field visible.
        try {
            readArguments();
            if (user != null) {
                // A user with no ID number has nothing to confirm, so the field is hidden and
                // onClick sends an empty ID in its place.
                if (TextUtils.isEmpty(user.idNumber)) {
                    idInput.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // unreadable arguments are ignored
        }

        // Without a target phone there is nothing to call, so a generic error toast is shown and
        // this screen is popped; the rest of the method still runs, so the views are bound anyway.
        if (TextUtils.isEmpty(userPhone)) {
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        } else {
            requestMissedCall(userPhone);
        }
        // onTick shows whole seconds by integer division, e.g. 45300 ms left gives 45 s; the timer
        // only starts from the missed-call success handler, which runs after btnRecall has been
        // bound below.
        recallTimer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                btnRecall.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished / 1000 + " s");
            }

            @Override
            public void onFinish() {
                btnRecall.setText("Nhận lại cuộc gọi nhỡ");
                btnRecall.setEnabled(true);
            }
        };

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnRecall = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);

        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        // The close button is hidden, so only update, back and recall get listeners here.
        btnClose.setVisibility(View.INVISIBLE);

        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRecall.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recallTimer != null) {
            recallTimer.cancel();
        }
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("UPDATE_PHONE_FOREIGNER");
        AnalyticsTracker.trackScreen(getActivity(), "UPDATE_PHONE_FOREIGNER");
    }

    @Override
    protected void onReady() {
        // onClick relies on this validator, so this setup must run before the update button is
        // handled; the only rule added is that the OTP field is not empty.
        validator = new FormValidator();
        otpField = new FieldValidator(otpInput);
        otpField = new FieldValidator(otpInput);
        otpField.addRule(new RequiredRule(getActivity()));
        validator.addField(otpField);
    }

    private void readArguments() {
        // Each key is read only when present, so a missing key leaves its field at its current
        // value, which is null on first creation.
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
                userPhone = arguments.getString("com.valraren.gamesdk.user_phone");
            }
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // Nothing is sent while the OTP field is empty; the progress dialog shown here is
            // dismissed by whichever update listener runs.
            if (validator.validate()) {
                showProgressDialog("", true);
                // The ID sent follows the field's visibility: for a user without an ID number the
                // field is hidden and an empty string goes instead, while with no user at all the
                // visible field's text is sent.
                if (user != null) {
                    if (TextUtils.isEmpty(user.idNumber)) {
                        apiClient.updatePhone(requestTag, deviceInfo.getDeviceId(), currentPhoneInput.getText().toString(), "", otpInput.getText()
                                .toString().trim(), keyMatch, userPhone, createUpdateListener(), createUpdateErrorListener());
                        return;
                    }
                }
                apiClient.updatePhone(requestTag, deviceInfo.getDeviceId(), currentPhoneInput.getText().toString(), idInput.getText().toString().trim(),
                        otpInput.getText().toString().trim(), keyMatch, userPhone, createUpdateListener(), createUpdateErrorListener());
            }
        } else if (id == R.id.btn_back) {
            // Back pops to the previous back-stack entry, which is the phone-entry screen when
            // UpdatePhoneFragment pushed this one.
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        } else if (id == R.id.btn_recall) {
            // The button is disabled before the request so repeated taps do not queue more calls.
            // Only the timer's onFinish or a failed request enables it again.
            if (!TextUtils.isEmpty(userPhone)) {
                btnRecall.setEnabled(false);
                requestMissedCall(userPhone);
            }
        }
    }

    private Response.Listener<JSONObject> createUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The raw response text is stored under this fragment's request tag before any
                // parsing, so it is kept even when parsing fails.
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // status and error_code are both required; if either is missing the
                    // JSONException is only printed and the user sees no message, though the
                    // progress dialog is already gone.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("UPDATE_PHONE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("UPDATE_PHONE", "SUCCESS", "");
                        // Tapping the dialog's button finishes the hosting activity and then posts
                        // AccountChangedEvent with an empty string to the default EventBus for its
                        // subscribers.
                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                        EventBus.getDefault().post(new AccountChangedEvent(""));
                                    }
                                });
                        return;
                    }
                    // Any failure reading or parsing config.sdk is printed and the login screen is
                    // not opened; otherwise the login methods go to AuthenActivity as an ArrayList
                    // under the login.methods key.
                    if (errorCode == -2) {
                        // error -2: send the user back to the login screen
                        try {
                            String content = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            JSONObject object = new JSONObject(content);
                            LoginConfig config = LoginConfig.fromJson(object);
                            Intent i = new Intent(context, AuthenActivity.class);
                            Bundle args = new Bundle();
                            args.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                            i.putExtras(args);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // optString returns an empty string when message is absent, so the toast and
                    // tracked events may be empty rather than the handler failing.
                    String msg = response.optString("message");
                    EventTracker.trackEvent("UPDATE_PHONE", "ERROR", msg);
                    AnalyticsTracker.trackEvent("UPDATE_PHONE", "ERROR", msg);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                } catch (JSONException jsonex) {
                    jsonex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createUpdateErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null error or one without a message is tracked with an empty label; in every
                // case the user sees the maintain_error_message string resource.
                if (volleyError == null || TextUtils.isEmpty(volleyError.getMessage())) {
                    EventTracker.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", "");
                } else {
                    EventTracker.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", volleyError.getMessage());
                    AnalyticsTracker.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", volleyError.getMessage());
                }
                ToastHelper.show(getActivity(), getActivity().getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Does nothing for an empty phone; both callers also check for an empty phone before calling.
     */
    private void requestMissedCall(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            apiClient.requestMissedCall(requestTag, phone, createMissedCallListener(), createMissedCallErrorListener());
        }
    }

    private Response.Listener<JSONObject> createMissedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // On success recall stays disabled until the timer's onFinish enables it
                    // again, about 120 s after this response.
                    if (status && errorCode == 0) {
                        btnRecall.setEnabled(false);
                        EventTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("keymatch")) {
                                keyMatch = data.getString("keymatch");
                            }
                        }
                        recallTimer.start();
                    } else {
                        // A refused request enables recall at once and shows the server message;
                        // getString throws here when message is absent, and that lands in the
                        // catch, which also enables recall.
                        btnRecall.setEnabled(true);
                        String msg = response.getString("message");
                        EventTracker.trackEvent("GET_MISSED_CALL", "ERROR", msg);
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL", "ERROR", msg);
                        ToastHelper.show(context, msg);
                    }
                } catch (JSONException jsonex) {
                    btnRecall.setEnabled(true);
                    jsonex.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createMissedCallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures enable recall again so the user can retry, but unlike the
                // update flow no toast is shown.
                btnRecall.setEnabled(true);
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (volleyError == null || TextUtils.isEmpty(volleyError.getMessage())) {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                } else {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", volleyError.getMessage());
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", volleyError.getMessage());
                }
            }
        };
    }
}
