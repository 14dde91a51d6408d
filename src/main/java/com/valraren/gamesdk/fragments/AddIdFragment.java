/*
 * Collects an ID or passport number, a phone number and an email, checks them, and sends them to
 * the server to update the signed-in account. onCreateView binds the views and click handling,
 * onReady builds the validator and records the screen view, and onClick submits only once that
 * validator passes. The success listener reads status and error_code from the reply. Success shows
 * a dialog that closes the activity and posts AccountChangedEvent, code -2 opens AuthenActivity
 * with login methods read from config.sdk, and any other code shows the server's message. Network
 * failures show a generic maintenance message.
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
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.IdNumberValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddIdFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton backButton;
    private ImageButton closeButton;
    private ScoinEditText idField;
    private ScoinEditText phoneField;
    private ScoinEditText emailField;
    private ScoinButton confirmButton;
    private FormValidator validator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_id, container, false);

        confirmButton = (ScoinButton) rootView.findViewById(R.id.btn_complete);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        // The close button is hidden and gets no listener; only confirm and back respond to
        // clicks.
        closeButton.setVisibility(View.INVISIBLE);
        idField = (ScoinEditText) rootView.findViewById(R.id.edt_id);
        phoneField = (ScoinEditText) rootView.findViewById(R.id.edt_phone);
        emailField = (ScoinEditText) rootView.findViewById(R.id.edt_connected_email);

        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * Screen tracking for this form happens at the end of onReady.
     */
    @Override
    protected void onSetup() {
    }

    @Override
    protected void onReady() {
        // The validator is built here rather than in onCreateView, so onClick relies on onReady
        // having run before the confirm button is tapped.
        validator = new FormValidator();
        FieldValidator idValidator = new FieldValidator(idField);
        idValidator.addRule(new RequiredRule(context));
        idValidator.addRule(new IdNumberValidator(context));
        LengthValidator lengthValidator = new LengthValidator(context, R.string.validator_id_passport_lenght);
        // Besides the required and ID-number rules, the ID must match this anchored pattern, which
        // allows 7 to 13 characters drawn from its bracketed set.
        lengthValidator.setPattern("^[\\d*[A-Z]?\\d*]{7,13}$");
        idValidator.addRule(lengthValidator);

        FieldValidator phoneValidator = new FieldValidator(phoneField);
        phoneValidator.addRule(new RequiredRule(context));

        FieldValidator emailValidator = new FieldValidator(emailField);
        emailValidator.addRule(new RequiredRule(context));

        validator.addField(phoneValidator);
        validator.addField(idValidator);
        validator.addField(emailValidator);

        EventTracker.trackScreen("ADD_ID_PASSPORT");
        AnalyticsTracker.trackScreen(getActivity(), "ADD_ID_PASSPORT");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_complete) {
            // Nothing is sent and no progress dialog appears if any field fails its rules.
            if (validator.validate()) {
                showProgressDialog("", true);
                // Only the ID is trimmed; email and phone are sent exactly as typed, and the
                // access token ties the update to the current account.
                apiClient.addId(requestTag, deviceInfo.getAccessToken(), idField.getText()
                                .toString().trim(), "",
                        emailField.getText().toString(),
                        phoneField.getText().toString(), createAddIdSuccessListener(),
                        createAddIdErrorListener());
            }
        } else if (id == R.id.btn_back) {
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createAddIdSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The raw reply is cached under this fragment's request tag before parsing, so
                // even a reply that fails to parse is stored.
                responseCache.put(requestTag, jsonObject.toString());
                // The dialog is dismissed only while it is showing and the host is not finishing;
                // context is cast to Activity, so this fragment expects to run inside an Activity.
                if (!((Activity) context).isFinishing()
                        && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // error_code is read before status. If either key is missing, getInt or
                    // getBoolean throws JSONException, which the catch below only logs, so the
                    // user gets no message.
                    int errorCode = jsonObject.getInt("error_code");
                    boolean isSuccess = jsonObject.getBoolean("status");
                    // Both must hold: status true with a nonzero code, or code 0 with status
                    // false, goes to the error branch.
                    if (isSuccess && errorCode == 0) {
                        EventTracker.trackEvent("ADD_ID_PASSPORT",
                                "SUCCESS", "");
                        AnalyticsTracker.trackEvent("ADD_ID_PASSPORT",
                                "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công !",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        ((Activity) context).finish();
                                        // Posting on the default bus lets subscribers elsewhere
                                        // react to the changed account after this screen closes.
                                        EventBus.getDefault().post(new AccountChangedEvent(""));
                                    }
                                });
                    } else {
                        if (errorCode == -2) {
                            // error -2: open the login screen with the configured login methods
                            try {
                                // A failure to read or parse the config, or to start the activity,
                                // is caught below and only logged, leaving the user on this form.
                                String sdkConfigs = AssetReader.readFile(context.getPackageName(), "config.sdk");
                                LoginConfig loginConfig = LoginConfig.fromJson(new JSONObject(sdkConfigs));

                                Intent intent = new Intent(context, AuthenActivity.class);
                                Bundle bundle = new Bundle();
                                // The cast requires getLoginMethods to return an ArrayList; any
                                // other List type throws ClassCastException, which the surrounding
                                // catch also absorbs.
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) loginConfig.getLoginMethods());
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // getString throws if "message" is absent, so such a reply ends in the
                            // JSONException handler without a toast or tracked event.
                            String message = jsonObject.getString("message");
                            EventTracker.trackEvent("ADD_ID_PASSPORT",
                                    "ERROR", message);
                            AnalyticsTracker.trackEvent("ADD_ID_PASSPORT",
                                    "ERROR", message);
                            ToastHelper.show(context, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createAddIdErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!((Activity) context).isFinishing()
                        && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only the tracked detail differs between the branches: a missing or empty error
                // message is tracked as an empty string, otherwise Volley's message is sent along.
                // The user sees the same maintenance text either way.
                if (error == null || TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("ADD_ID_PASSPORT",
                            "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("ADD_ID_PASSPORT",
                            "CONNECTION_ERROR", "");
                } else {
                    EventTracker.trackEvent("ADD_ID_PASSPORT",
                            "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("ADD_ID_PASSPORT",
                            "CONNECTION_ERROR", error.getMessage());
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

}
