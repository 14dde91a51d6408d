/*
 * Locks or unlocks the current account, verified by a missed call to the phone number in the
 * passed UserInfo. When the view is created, the account's isLocked flag picks the action
 * ("unlock" when locked, otherwise "lock") and a missed call is requested at once. A successful
 * reply may carry a keymatch value, which is kept in keyMatch, and it starts a two-minute
 * countdown on the recall button. The update button sends the typed code, the action and keyMatch
 * to apiClient.lockAccount. Success shows a dialog that finishes the activity and posts
 * AccountChangedEvent, and error_code -2 opens AuthenActivity.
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
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.UserInfo;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignerLockFragment extends BaseFragment implements View.OnClickListener{
    private ScoinButton buttonUpdate;
    private ImageButton buttonBack;
    private ImageButton buttonClose;
    private ScoinEditText otpInput;
    private ScoinButton recallButton;

    private FormValidator formValidator;
    private FieldValidator otpFieldValidator;

    private Bundle arguments;
    /**
     * Started only from the missed-call success handler; onTick rewrites the recall button label
     * each second.
     */
    private CountDownTimer recallTimer;

    /**
     * Taken from the UserInfo phone field. When it is empty or null, the activity is finished at
     * once and no missed call is requested.
     */
    private String phoneNumber;
    private UserInfo accountInfo;
    /**
     * Either "unlock" or "lock", chosen from isLocked in readArguments; null if the user argument
     * is absent.
     */
    private String lockAction;

    /**
     * Server value from the last successful missed-call reply that carried data.keymatch; null
     * until then, and passed to the lock request as it stands.
     */
    private String keyMatch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_security_foreigner, container, false);

        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);

        // Any exception from reading the arguments, such as a user entry that is null or not a
        // UserInfo, is swallowed and leaves phoneNumber null. The check below then turns that into
        // the error toast and finish.
        try {
            readArguments();
            if (accountInfo != null) {
                this.phoneNumber = accountInfo.phone;
            }
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            // finish() does not return from this method, so the timer and buttons below are still
            // built and the view is returned.
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
        }else {
            // The missed-call listeners use recallButton and recallTimer, which are assigned
            // further down, so they must not run before this method returns.
            requestMissedCall(phoneNumber);
        }

        // Runs for 120000 ms in total with one tick per second. The label shows whole seconds by
        // integer division, so 119400 ms left reads "119 s".
        recallTimer = new CountDownTimer(60*2*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                recallButton.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + millisUntilFinished/1000 + " s");
            }

            @Override
            public void onFinish() {
                recallButton.setText("Nhận lại cuộc gọi nhỡ");
                recallButton.setEnabled(true);
            }
        };

        buttonUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        recallButton = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        buttonBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        buttonClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        buttonClose.setVisibility(View.INVISIBLE);

        buttonUpdate.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        recallButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating the button after the fragment is destroyed.
        if (recallTimer != null) {
            recallTimer.cancel();
        }
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("LOCK_ACCOUNT_FOREIGNER");
        AnalyticsTracker.trackScreen(getActivity(), "LOCK_ACCOUNT_FOREIGNER");
    }

    @Override
    protected void onReady() {
        formValidator = new FormValidator();

        otpFieldValidator = new FieldValidator(otpInput);
        otpFieldValidator = new FieldValidator(otpInput);
        // This RequiredRule is the only check the code gets here before it is sent.
        otpFieldValidator.addRule(new RequiredRule(getActivity()));

        formValidator.addField(otpFieldValidator);
    }


    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            // Without the user key, accountInfo and lockAction stay null. A null value under the
            // key makes the isLocked read throw NullPointerException, which the caller's catch
            // absorbs.
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                accountInfo = (UserInfo) arguments.get("com.valraren.gamesdk.user");
                if (accountInfo.isLocked) {
                    lockAction = "unlock";
                }else {
                    lockAction = "lock";
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // The progress dialog shown here is dismissed by whichever lock listener fires.
            // keyMatch is passed as it is, including null when no missed-call reply has supplied
            // one.
            if (formValidator.validate()) {
                showProgressDialog("", true);
                apiClient.lockAccount(requestTag, deviceInfo.getAccessToken(), otpInput.getText().toString(), lockAction, keyMatch, createLockUpdateListener(), createLockUpdateErrorListener());
            }
        } else if (id == R.id.btn_back) {
            // Back and close both finish the activity rather than popping back to the previous
            // fragment.
            getActivity().finish();
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        } else if (id == R.id.btn_recall && !TextUtils.isEmpty(phoneNumber)) {
            // The button is disabled before the request, so repeated taps do not send parallel
            // requests. A failed missed-call request or the timer's onFinish enables it again.
            recallButton.setEnabled(false);
            requestMissedCall(phoneNumber);
        }
    }

    private Response.Listener<JSONObject> createLockUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // The raw reply is cached under requestTag before parsing. A missing status or
                // error_code key throws JSONException, which is only printed.
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // lockAction decides the dialog text and the tracked event name. Both
                        // branches finish the activity and post AccountChangedEvent only after the
                        // user taps the dialog button. With lockAction null neither branch runs,
                        // and a success shows nothing.
                        if (TextUtils.equals(lockAction, "unlock")) {
                            EventTracker.trackEvent("UNLOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");
                            AnalyticsTracker.trackEvent("UNLOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");

                            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã mở khóa cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                    EventBus.getDefault().post(new AccountChangedEvent(""));
                                }
                            });
                        }else if (TextUtils.equals(lockAction, "lock")) {
                            EventTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");
                            AnalyticsTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "SUCCESS", "");

                            DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã khóa cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                    EventBus.getDefault().post(new AccountChangedEvent(""));
                                }
                            });
                        }
                    } else {
                        // error_code -2 opens AuthenActivity with the login methods from the
                        // config.sdk asset and leaves this screen open. Failures to read or parse
                        // the asset, or the ArrayList cast, are caught and only printed.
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

                            EventTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "ERROR", message);
                            AnalyticsTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "ERROR", message);

                            // Any other failure shows the server message in a long toast.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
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
                // Uses the same guarded dismiss as the success path; the user always gets the
                // generic maintain_error_message text rather than the VolleyError text.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", error.getMessage());
                }else {
                    EventTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("LOCK_ACCOUNT_FOREIGNER", "CONNECTION_ERROR", "");
                }

                ToastHelper.show(getActivity(), getActivity().getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Both callers already check phoneNumber, so this guard only turns an empty number into a
     * silent no-op. No progress dialog is shown for this request.
     */
    private void requestMissedCall(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            apiClient.requestMissedCall(requestTag, phoneNumber, createMissedCallListener(), createMissedCallErrorListener());
        }
    }

    private Response.Listener<JSONObject> createMissedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                // progressDialog is the same one the lock request shows, so a missed-call reply
                // also closes it if it is open.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // On success the button stays disabled until the timer finishes. This also
                        // covers the first request from onCreateView, where no click had disabled
                        // the button.
                        recallButton.setEnabled(false);
                        EventTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");

                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            // When data or keymatch is absent, keyMatch keeps what an earlier
                            // reply stored, or stays null.
                            if (data.has("keymatch")) {
                                keyMatch = data.getString("keymatch");
                            }
                        }

                        recallTimer.start();
                    } else {
                        // The server message is shown, or a fixed fallback when the message is
                        // empty.
                        recallButton.setEnabled(true);
                        String message = response.getString("message");
                        EventTracker.trackEvent("GET_MISSED_CALL", "ERROR", message);
                        AnalyticsTracker.trackEvent("GET_MISSED_CALL", "ERROR", message);

                        if (!TextUtils.isEmpty(message)) {
                            ToastHelper.show(context, message);
                        }else {
                            ToastHelper.show(context, "Có lỗi xảy ra. Vui lòng thử lại sau !");
                        }
                    }
                } catch (JSONException e) {
                    // A reply missing status, error_code or message ends up here and shows no
                    // toast.
                    recallButton.setEnabled(true);
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createMissedCallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Connection failures are only tracked; unlike the lock request, no toast is
                // shown.
                recallButton.setEnabled(true);
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", error.getMessage());
                }else {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
