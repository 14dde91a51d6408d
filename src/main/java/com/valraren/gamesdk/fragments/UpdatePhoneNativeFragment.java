/*
 * Sends the SMS code the player received, together with the current phone and, if the account has
 * one, its id number, so the server moves the account to userPhone. onCreateView reads userPhone
 * and the UserInfo from the arguments and hides the id field when there is no idNumber. onReady
 * builds the validator that onClick needs before it calls apiClient.updatePhone.
 * createUpdateListener then takes one of three branches. Success thanks the player, finishes the
 * activity and posts AccountChangedEvent; error_code -2 opens AuthenActivity; any other answer
 * toasts the server's message.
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
 * Confirms a change to a Vietnamese number: the code sent by SMS to userPhone is sent with the
 * current phone and, when the account has one, the id number. No keymatch: the code came by SMS.
 */
public class UpdatePhoneNativeFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText otpInput;
    private ScoinEditText idInput;
    private ScoinEditText currentPhoneInput;

    /**
     * Read only to decide whether the id field is shown.
     */
    private UserInfo user;
    private String userPhone;

    private FormValidator validator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_phone_native, container, false);

        otpInput = (ScoinEditText) rootView.findViewById(R.id.edt_otp);
        currentPhoneInput = (ScoinEditText) rootView.findViewById(R.id.edt_current_phone);
        idInput = (ScoinEditText) rootView.findViewById(R.id.edt_id);

        // The arguments Bundle is dereferenced directly, so this fragment must be opened with
        // arguments.
        userPhone = getArguments().getString("com.valraren.gamesdk.user_phone");
        user = (UserInfo) getArguments().get("com.valraren.gamesdk.user");
        // The field is hidden both when there is no user and when its idNumber is empty; onClick
        // then sends "" as the id number.
        if (user == null || TextUtils.isEmpty(user.idNumber)) {
            idInput.setVisibility(View.GONE);
        }

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        // INVISIBLE keeps the close button's space in the layout. No listener is set on it, so the
        // player leaves through btn_back.
        btnClose.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btn_update).setOnClickListener(this);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("UPDATE_PHONE_NATIVE");
        AnalyticsTracker.trackScreen(getActivity(), "UPDATE_PHONE_NATIVE");
    }

    @Override
    protected void onReady() {
        // Built in onReady, so onClick depends on onReady having run before the first tap. Only
        // the code is required; the current phone may be sent empty.
        validator = new FormValidator();
        FieldValidator otpField = new FieldValidator(otpInput);
        otpField.addRule(new RequiredRule(getActivity()));
        validator.addField(otpField);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            if (validator.validate()) {
                showProgressDialog("", true);
                // Visibility stands for "the account has an id number", matching the test in
                // onCreateView.
                String idNumber = idInput.getVisibility() == View.VISIBLE ? idInput.getText().toString().trim() : "";
                // The current phone is sent as typed, while the code is trimmed; the last phone
                // argument is the number the account moves to.
                apiClient.updatePhone(requestTag, deviceInfo.getDeviceId(), currentPhoneInput.getText().toString(), idNumber,
                        otpInput.getText().toString().trim(), null, userPhone, createUpdateListener(), createUpdateErrorListener());
            }
        } else if (id == R.id.btn_back) {
            // Popping the back stack leaves the request running if one was sent.
            getFragmentManager().popBackStack();
        }
    }

    private Response.Listener<JSONObject> createUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                // The answer can arrive after the player left, so the dialog is dismissed only if
                // it exists, is showing and its activity isn't finishing.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // getBoolean and getInt throw when "status" or "error_code" is missing.
                    // Control then jumps to the catch, which only prints the trace, so the player
                    // sees no message.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("UPDATE_PHONE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("UPDATE_PHONE", "SUCCESS", "");
                        // The activity stays open until the player taps the dialog's button.
                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                        // Posted after finish() with an empty text, so subscribers
                                        // learn of the change once this screen is closing.
                                        EventBus.getDefault().post(new AccountChangedEvent(""));
                                    }
                                });
                    } else if (errorCode == -2) {
                        // error -2: send the user back to the login screen
                        try {
                            // Reads config.sdk from the app's assets for the login methods and
                            // opens AuthenActivity with them; this activity is not finished. A
                            // read, parse or cast failure is only printed, and the progress dialog
                            // is already gone. The cast needs getLoginMethods to return an
                            // ArrayList.
                            LoginConfig config = LoginConfig.fromJson(new JSONObject(AssetReader.readFile(context.getPackageName(), "config.sdk")));
                            Intent i = new Intent(context, AuthenActivity.class);
                            i.putStringArrayListExtra("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Also reached when error_code is 0 but status is false.
                        String message = response.optString("message");
                        EventTracker.trackEvent("UPDATE_PHONE", "ERROR", message);
                        AnalyticsTracker.trackEvent("UPDATE_PHONE", "ERROR", message);
                        ToastHelper.show(context, message);
                    }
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
                // Same guard as in the success listener, because a failure can also arrive after
                // the activity finished.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Unlike LoginFragment, both trackers record the connection error here.
                EventTracker.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", String.valueOf(volleyError.getMessage()));
                AnalyticsTracker.trackEvent("UPDATE_PHONE", "CONNECTION_ERROR", String.valueOf(volleyError.getMessage()));
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
