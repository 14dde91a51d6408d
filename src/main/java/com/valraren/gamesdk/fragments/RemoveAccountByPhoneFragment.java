/*
 * Removes a linked Facebook or Google login from the account after the user enters a code received
 * through a missed call to their phone. onCreateView binds the views, reads the account type and
 * user from the arguments and, when a phone is known, asks the server to place a missed call. That
 * request's success stores the returned keymatch and starts a 120-second countdown, after which
 * the recall button is enabled again. onReady makes the code field required, and the complete
 * button sends the code, the open-id type and keyMatch in the removal request. Both request kinds
 * share requestTag, progressDialog and responseCache, and onDestroy cancels the countdown.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.models.AccountType;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAccountByPhoneFragment extends BaseFragment implements View.OnClickListener {

    private FormValidator validator;
    private ScoinTextView headerText;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ScoinEditText otpField;
    private ScoinButton recallButton;
    private ScoinButton completeButton;
    private UserInfo user;
    /**
     * phone and mid start empty and are filled only when the arguments carry a non-null user; an
     * empty phone means no missed call is ever requested.
     */
    private String phone = "";
    private String mid = "";
    /**
     * Holds the keymatch from the latest successful missed-call reply; it is null until then and
     * is sent as-is with the removal request.
     */
    private String keyMatch;
    private Bundle arguments;
    private CountDownTimer countDownTimer;
    private AccountType accountType;
    /**
     * Stays empty unless the account type argument is FACEBOOK or GOOGLE.
     */
    private String openIdType = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_remove_acc_by_phone_foreigner, container, false);

        otpField = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        recallButton = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        completeButton = (ScoinButton) rootView.findViewById(R.id.btn_complete);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        closeButton.setVisibility(View.INVISIBLE);
        headerText = (ScoinTextView) rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");

        recallButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        // The arguments must be read before the phone check below, since phone stays empty until
        // loadArguments fills it.
        loadArguments();

        // Without a phone the fragment pops itself off the back stack, but the rest of this method
        // still runs and the view is still returned.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        } else {
            // Volley delivers the reply on the main thread after this method returns, by which
            // time countDownTimer below is assigned, so the success listener can start it.
            requestMissedCall(phone);
        }

        // Runs for 120000 ms with one tick per second, and each tick shows whole seconds left by
        // integer division: 119400 ms left gives 119400 / 1000 = 119 s.
        countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                recallButton.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished / 1000 + " s");
            }

            @Override
            public void onFinish() {
                // After a successful missed-call request, this is the only place that enables the
                // recall button again.
                recallButton.setText("Nhận lại cuộc gọi nhỡ");
                recallButton.setEnabled(true);
            }
        };

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the recall button after the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("REMOVE_OPENID_BY_PHONE");
        AnalyticsTracker.trackScreen(getActivity(), "REMOVE_OPENID_BY_PHONE");
    }

    @Override
    protected void onReady() {
        // Only the code field is checked, and only for being non-empty; onClick depends on this
        // validator being built before the complete button is tapped.
        validator = new FormValidator();
        FieldValidator otpValidator = new FieldValidator(otpField);
        otpValidator.addRule(new RequiredRule(context));
        validator.addField(otpValidator);
    }

    private void loadArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            // The key is checked before reading, and any type other than FACEBOOK or GOOGLE leaves
            // openIdType empty.
            if (arguments.containsKey("com.valraren.openid.acc.type")) {
                accountType = (AccountType) getArguments().get("com.valraren.openid.acc.type");
                if (accountType == AccountType.FACEBOOK) {
                    openIdType = "facebook";
                } else if (accountType == AccountType.GOOGLE) {
                    openIdType = "google";
                }
            }
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                user = (UserInfo) getArguments().get("com.valraren.gamesdk.user");
                if (user != null) {
                    phone = user.phone;
                    // mid is the device id and is set only when a user is present; the SMS branch
                    // in onClick pops the fragment when it is empty.
                    mid = deviceInfo.getDeviceId();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_complete) {
            if (validator.validate()) {
                showProgressDialog("", true);
                // The code is sent untrimmed, and keyMatch may still be null if no missed-call
                // success has arrived yet.
                apiClient.removeAccountByPhone(requestTag, deviceInfo.getDeviceId(),
                        otpField.getText().toString(), openIdType, keyMatch,
                        createRemoveSuccessListener(), createRemoveErrorListener());
            }
        } else if (id == R.id.btn_sms_right) {
            if (!TextUtils.isEmpty(mid)) {
                try {
                    Uri smsTo = Uri.parse("smsto:8030");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsTo);
                    intent.putExtra("sms_body", "MID DT " + mid);
                    startActivity(intent);
                } catch (Exception e) {

                }
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (id == R.id.btn_recall) {
            if (!TextUtils.isEmpty(phone)) {
                // Disabled before the request so repeated taps don't ask for more calls. A failed
                // request re-enables it; on success the timer does.
                recallButton.setEnabled(false);
                requestMissedCall(phone);
            }
        }
    }

    private Response.Listener<JSONObject> createRemoveSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Missed-call replies use the same requestTag, so this cache entry holds whichever
                // reply arrived last.
                responseCache.put(requestTag, jsonObject.toString());

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // status is read before error_code; if either is missing, the JSONException is
                    // only logged and the user sees nothing.
                    boolean isSuccess = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("error_code");
                    if (isSuccess && errorCode == 0) {
                        EventTracker.trackEvent("REMOVE_OPENID_PHONE",
                                "SUCCESS", "");
                        AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE",
                                "SUCCESS", "");
                        DialogHelper.showMessageDialog(context, "Thông báo", "Gỡ tài khoản thành công", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The event is posted before the dialog is dismissed and the
                                // activity is finished.
                                EventBus.getDefault().post(new AccountChangedEvent(""));
                                dialog.dismiss();
                                ((Activity) context).finish();
                            }
                        });
                    } else {
                        // optString yields an empty string when "message" is absent, so the toast
                        // and tracked events can carry empty text instead of throwing.
                        String message = jsonObject.optString("message");
                        EventTracker.trackEvent("REMOVE_OPENID_PHONE",
                                "ERROR", message);
                        AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE",
                                "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createRemoveErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only the tracked detail varies; the user always gets the maintenance text on a
                // network failure of the removal request.
                if (error == null || TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("REMOVE_OPENID_PHONE",
                            "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE",
                            "CONNECTION_ERROR", "");
                } else {
                    EventTracker.trackEvent("REMOVE_OPENID_PHONE",
                            "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("REMOVE_OPENID_PHONE",
                            "CONNECTION_ERROR", error.getMessage());
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    private void requestMissedCall(String phone) {
        // Repeats the callers' check so an empty phone never reaches the API client.
        if (!TextUtils.isEmpty(phone)) {
            apiClient.requestMissedCall(requestTag, phone, createMissedCallSuccessListener(),
                    createMissedCallErrorListener());
        }
    }

    //lang nghe su kien gui yeu cau cuoc goi nho thanh cong
    private Response.Listener<JSONObject> createMissedCallSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The reply is cached under the same tag as removal replies, and any showing
                // dialog is dismissed with the same guard the removal listeners use.
                responseCache.put(requestTag, jsonObject.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean isSuccess = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("error_code");
                    if (isSuccess && errorCode == 0) {
                        // The button stays disabled while the countdown runs; onFinish enables it
                        // again.
                        recallButton.setEnabled(false);
                        EventTracker.trackEvent("GET_MISSED_CALL",
                                "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL",
                                "SUCCESS", "");
                        // keyMatch is replaced only when both data and keymatch are present;
                        // otherwise the previous value, or null, remains.
                        if (jsonObject.has("data")) {
                            JSONObject object = jsonObject.getJSONObject("data");
                            if (object.has("keymatch")) {
                                keyMatch = object.getString("keymatch");
                            }
                        }
                        // The countdown starts only after a successful request, and its ticks
                        // replace the recall button's text each second.
                        countDownTimer.start();
                    } else {
                        // On a server-side failure the button is enabled right away so the user
                        // can request another call.
                        recallButton.setEnabled(true);
                        String message = jsonObject.optString("message");
                        EventTracker.trackEvent("GET_MISSED_CALL",
                                "ERROR", message);
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL",
                                "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    // A reply missing status or error_code also enables the button again, but
                    // shows no message.
                    recallButton.setEnabled(true);
                    e.printStackTrace();
                }
            }
        };
    }

    //lang nghe su kien gui yeu cau cuoc goi nho that bai
    private Response.ErrorListener createMissedCallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the removal error listener, this one shows no toast; it only enables the
                // button again and tracks the failure.
                recallButton.setEnabled(true);
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error == null || TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_MISSED_CALL",
                            "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL",
                            "CONNECTION_ERROR", "");
                } else {
                    EventTracker.trackEvent("GET_MISSED_CALL",
                            "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL",
                            "CONNECTION_ERROR", error.getMessage());
                }
            }
        };
    }

}
