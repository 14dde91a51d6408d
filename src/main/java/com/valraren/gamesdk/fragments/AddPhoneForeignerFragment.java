/*
 * Verifies a phone number by missed call. On view creation it asks the server to ring the phone
 * passed in the arguments, keeps the keymatch token from the reply, and starts a two-minute
 * countdown that keeps the recall button locked. When the user taps update, the phone, keymatch
 * and entered code go to the server together with the access token. On success in LOGIN mode, the
 * session is broadcast as a login success; in every mode the activity then finishes and an
 * AccountChangedEvent is posted. Error code -2 opens AuthenActivity with login methods from the
 * bundled config, and network failures show a maintenance toast.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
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
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneForeignerFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText edtOtp;
    private ScoinButton btnUpdate;
    private ScoinButton btnRecall;
    private ImageButton btnBack;
    private ImageButton btnClose;

    /**
     * LOGIN makes success and close broadcast the session before the activity finishes; any other
     * value only finishes.
     */
    private SessionType updateType;

    /**
     * Comes from the arguments. When it is empty, the screen pops itself and no missed call is
     * requested.
     */
    private String phone;

    private FieldValidator fieldValidator;
    private FormValidator validator;

    private CountDownTimer countDownTimer;

    /**
     * Set only by a successful missed-call reply that carries data.keymatch, and null until then.
     * While it is empty, tapping update sends nothing and shows no progress.
     */
    private String keyMatch;

    /**
     * Read only in LOGIN mode, so it stays null otherwise and the broadcasts then carry a null
     * session.
     */
    private ScoinSession session;

    private Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_phone_foreigner,
                container, false);

        edtOtp = (ScoinEditText) rootView.findViewById(R.id.edt_otp);

        // Must run before the empty-phone check below, since that check reads the phone from the
        // arguments.
        readArguments();

        btnUpdate = (ScoinButton) rootView.findViewById(R.id.btn_update);
        btnRecall = (ScoinButton) rootView.findViewById(R.id.btn_recall);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        // Hidden, yet it still gets a click listener below.
        btnClose.setVisibility(View.INVISIBLE);

        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnRecall.setOnClickListener(this);

        // An empty phone gets a generic error toast and pops this screen, since there is nothing
        // to call.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Có lỗi xảy ra. Vui lòng thử lại", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        } else {
            // The first missed call is requested automatically each time the view is created,
            // without a progress dialog.
            requestMissedCall(phone);
        }

        // The timer is built after the request is sent. Volley delivers replies on the main thread
        // once this method has returned, so the reply listener finds the timer already built. It
        // runs 120000 ms with 1000 ms ticks, and the recall button stays disabled until onFinish.
        countDownTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the remaining time in whole seconds, e.g. 45300 ms left shows 45 s.
                btnRecall.setText("Chưa có cuộc gọi nhỡ, thử lại sau " + (millisUntilFinished / 1000) + " s");
            }

            @Override
            public void onFinish() {
                btnRecall.setText("Nhận lại cuộc gọi nhỡ");
                btnRecall.setEnabled(true);
            }
        };

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from writing to the recall button after the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("ADD_PHONE_NUMBER_FOREIGNER");
        AnalyticsTracker.trackScreen(getActivity(), "ADD_PHONE_NUMBER_FOREIGNER");
    }

    private void readArguments() {
        if (getArguments() != null) {
            arguments = getArguments();

            if (arguments.containsKey("com.valraren.gamesdk.user_phone")) {
                phone = getArguments().getString("com.valraren.gamesdk.user_phone");
            }

            // Cast straight from the arguments, so it is null when the key is absent; the session
            // is then never loaded.
            updateType = (SessionType) arguments.get("com.valraren.gamesdk.update_type");
            if (updateType == SessionType.LOGIN) {
                if (arguments.containsKey("com.valraren.gamesdk.user")) {
                    session = arguments.getParcelable("com.valraren.gamesdk.user");
                }
            }
        }
    }

    @Override
    protected void onReady() {
        validator = new FormValidator();

        // The RequiredRule added below makes validation fail while the code field is empty, so no
        // verify request goes out.
        fieldValidator = new FieldValidator(edtOtp);

        fieldValidator = new FieldValidator(edtOtp);
        fieldValidator.addRule(new RequiredRule(getActivity()));
        validator.addField(fieldValidator);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_update) {

            if (validator.validate()) {
                // Both the phone and the keymatch from the missed-call reply are needed. Tapping
                // update before that reply arrives does nothing.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(keyMatch)) {
                    showProgressDialog("", true);
                    // Unlike the missed-call request, verification also sends the device access
                    // token.
                    apiClient.verifyMissedCall(requestTag,
                            deviceInfo.getAccessToken(), phone, keyMatch, edtOtp.getText().toString(),
                            createVerifyListener(),
                            createVerifyErrorListener());
                }
            }

        } else if (id == R.id.btn_back) {
            getFragmentManager().popBackStack();

        } else if (id == R.id.btn_close) {

            // Close mirrors the success path. In LOGIN mode the stored session is broadcast as a
            // login success before the activity finishes.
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

        } else if (id == R.id.btn_recall) {
            if (!TextUtils.isEmpty(phone)) {
                // Disabled before the request so repeated taps cannot queue more calls. It is
                // re-enabled when the countdown ends or the request fails.
                btnRecall.setEnabled(false);
                requestMissedCall(phone);
            }
        }
    }

    private Response.Listener<JSONObject> createVerifyListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The raw response is stored under requestTag before any parsing, so it is kept
                // even when the fields below are missing.
                responseCache.put(requestTag, jsonObject.toString());

                // The dialog is dismissed only while the activity is alive and the dialog is
                // showing, so a reply that arrives late does not touch a finishing window.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // If status or error_code is missing, the JSONException handler below only
                    // prints it. The progress dialog is already gone and the user sees nothing.
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("error_code");

                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "SUCCESS", "");

                        // Everything after success waits for the user to tap the dialog: the
                        // optional broadcast, finishing the activity, and the account-changed
                        // event.
                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (updateType == SessionType.LOGIN) {
                                            // This puts the session on the intent directly rather
                                            // than through a Bundle, under the same key the close
                                            // path uses.
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.scoin.login.success").putExtra("com.valraren.gamesdk.user", session));
                                        }
                                        ((Activity) context).finish();

                                        // Posted after finish() has been requested, with an empty
                                        // string as the event argument.
                                        EventBus.getDefault().post(new AccountChangedEvent(""));
                                    }
                                }
                        );
                    } else if (errorCode == -2) {
                        // error code -2: reopen the login screen
                        try {
                            // If reading or parsing the config fails, the error is printed and
                            // swallowed, and the user stays on this screen.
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
                        // A reply without "message" throws here and ends in the JSONException
                        // handler with no toast.
                        String message = jsonObject.getString("message");
                        EventTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "ERROR", message);
                        AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "ERROR", message);

                        ToastHelper.show(getActivity(), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createVerifyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null error or empty message is tracked with an empty label, so the event is
                // still recorded.
                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    EventTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", volleyError.getMessage());
                    AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", volleyError.getMessage());
                } else {
                    EventTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("ADD_PHONE_NUMBER_FOREIGNER", "CONNECTION_ERROR", "");
                }

                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    // request missed call

    private void requestMissedCall(String phone) {
        // Shared by the first automatic request and the recall button. An empty phone sends
        // nothing, and the recall button, if already disabled, stays that way.
        if (!TextUtils.isEmpty(phone)) {
            apiClient.requestMissedCall(requestTag, phone, createMissedCallListener(), createMissedCallErrorListener());
        }
    }

    private Response.Listener<JSONObject> createMissedCallListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                responseCache.put(requestTag, jsonObject.toString());

                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("error_code");

                    if (status && errorCode == 0) {
                        // The button stays disabled; the countdown started below re-enables it
                        // when it finishes.
                        btnRecall.setEnabled(false);
                        EventTracker.trackEvent("GET_MISSED_CALL", "SUCCESS", "");

                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("keymatch")) {
                                keyMatch = data.getString("keymatch");
                            }
                        }

                        // The countdown starts only on success, so a failed request never locks
                        // the button for two minutes.
                        countDownTimer.start();
                    } else {
                        // On a server-side failure the user can retry at once, and the server
                        // message is shown as a toast.
                        btnRecall.setEnabled(true);
                        String message = jsonObject.getString("message");
                        EventTracker.trackEvent("GET_MISSED_CALL", "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    // Malformed JSON also re-enables recall, so the user is never left without a
                    // way to retry.
                    btnRecall.setEnabled(true);
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createMissedCallErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors re-enable recall too. Unlike the verify path, no toast is shown,
                // only tracking.
                btnRecall.setEnabled(true);
                if (!((Activity) context).isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", volleyError.getMessage());
                } else {
                    EventTracker.trackEvent("GET_MISSED_CALL", "CONNECTION_ERROR", "");
                }
            }
        };
    }
}
