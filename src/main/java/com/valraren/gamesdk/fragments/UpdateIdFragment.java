/*
 * Shows a form for changing the account's ID or passport number, with the current number, a phone
 * number and a linked email, and sends it to the server. onCreateView binds the views and fills a
 * hint with the emails held in deviceInfo. onReady builds the validator and logs the screen view,
 * and it must run before any click. A tap on complete validates the form, shows a progress dialog
 * and calls apiClient.updateIdPassport. The success listener then confirms and closes the screen,
 * opens the login screen on error code -2, or toasts the server message, while the error listener
 * toasts a fixed message.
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
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.validation.rules.NoSpaceValidator;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateIdFragment extends BaseFragment implements View.OnClickListener {

    private ScoinButton completeButton;
    private ImageButton closeButton;
    private ImageButton backButton;

    /**
     * Created in onReady rather than onCreateView, so onClick depends on onReady having run first.
     */
    private FormValidator validator;

    private ScoinEditText newIdInput;
    private ScoinEditText currentIdInput;
    private ScoinEditText phoneInput;
    private ScoinEditText connectedEmailInput;

    private ScoinTextView noteText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_id, container, false);

        completeButton = (ScoinButton)rootView.findViewById(R.id.btn_complete);
        backButton = (ImageButton)rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton)rootView.findViewById(R.id.btn_close);
        // INVISIBLE rather than GONE keeps the close button's space in the layout, and it gets no
        // click listener, so only back works.
        closeButton.setVisibility(View.INVISIBLE);

        //input
        newIdInput = (ScoinEditText)rootView.findViewById(R.id.edt_new_id);
        currentIdInput = (ScoinEditText)rootView.findViewById(R.id.edt_current_id);
        phoneInput = (ScoinEditText)rootView.findViewById(R.id.edt_phone);
        connectedEmailInput = (ScoinEditText)rootView.findViewById(R.id.edt_connected_email);

        noteText = (ScoinTextView)rootView.findViewById(R.id.note3);

        completeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The layout's own hint text stays when deviceInfo is null or when both emails are empty.
        if (deviceInfo!=null) {
            String tempEmail = deviceInfo.getTempEmail();
            String connectedEmail = deviceInfo.getConnectedEmail();

            // In this branch at most one email is non-empty, so at most one of the two setText
            // calls runs; e.g. an empty tempEmail and a set connectedEmail show only the connected
            // address.
            if (TextUtils.isEmpty(tempEmail) || TextUtils.isEmpty(connectedEmail)) {
                if (!TextUtils.isEmpty(connectedEmail))
                    noteText.setText("Gợi ý: "+"Bạn vui lòng nhập email " + connectedEmail);
                if (!TextUtils.isEmpty(tempEmail))
                    noteText.setText("Gợi ý: "+"Bạn vui lòng nhập email " + tempEmail);
            } else {
                // Both set: equal addresses are shown once, and different ones are listed
                // connected first, then temporary.
                if (TextUtils.equals(tempEmail, connectedEmail)) {
                    noteText.setText("Gợi ý: "+"Bạn vui lòng nhập email " + connectedEmail);
                } else {
                    noteText.setText("Gợi ý: "+"Bạn vui lòng nhập một trong những email sau: " + connectedEmail + " ," + tempEmail);
                }
            }
        }

        return rootView;
    }

    @Override
    protected void onSetup() {

    }

    @Override
    protected void onReady() {
        validator = new FormValidator();

        FieldValidator newIdValidator = new FieldValidator(newIdInput);

        newIdValidator.addRule(new NoSpaceValidator(context));
        newIdValidator.addRule(new IdNumberValidator(context));
        LengthValidator idLengthValidator = new LengthValidator(context, R.string.validator_id_passport_lenght);
        // Java reads the nested brackets as one character class, so the pattern checks that the
        // whole input is 7 to 13 characters from that class; e.g. "B1234567" (8 characters) passes
        // and "12345" (5) fails.
        idLengthValidator.setPattern("^[\\d*[A-Z]?\\d*]{7,13}$");
        newIdValidator.addRule(idLengthValidator);

        // Only the new ID gets format and length rules; the current ID, phone and email are
        // checked only for spaces.
        FieldValidator currentIdValidator = new FieldValidator(currentIdInput);
        currentIdValidator.addRule(new NoSpaceValidator(context));

        FieldValidator phoneValidator = new FieldValidator(phoneInput);
        phoneValidator.addRule(new NoSpaceValidator(context));

        FieldValidator connectEmailValidator = new FieldValidator(connectedEmailInput);
        connectEmailValidator.addRule(new NoSpaceValidator(context));

        //build
        validator.addField(phoneValidator);
        validator.addField(newIdValidator);
        validator.addField(currentIdValidator);
        validator.addField(connectEmailValidator);

        EventTracker.trackScreen("UPDATE_ID_PASSPORT");
        AnalyticsTracker.trackScreen(getActivity(), "UPDATE_ID_PASSPORT");
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_complete) {
            // Nothing is sent unless validate() returns true for the fields registered in onReady.
            if (validator.validate()) {
                showProgressDialog("", true);
                // The two ID numbers are trimmed, while the email and phone are sent as typed.
                apiClient.updateIdPassport(requestTag, deviceInfo.getAccessToken(),
                        newIdInput.getText().toString().trim(),
                        currentIdInput.getText().toString().trim(),
                        connectedEmailInput.getText().toString(),
                        phoneInput.getText().toString(),
                        createSuccessListener(), createErrorListener());
            }
        } else if (viewId == R.id.btn_back) {
            // Back finishes the whole host activity instead of popping this fragment.
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // The raw response is stored under requestTag before parsing, so it is cached even
                // if parsing fails, and a later response with the same tag replaces it.
                responseCache.put(requestTag, response.toString());

                // The cast assumes context is the host Activity, and the dialog is left alone once
                // that activity is finishing.
                if (progressDialog != null && !((Activity) context).isFinishing()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                try {
                    // getInt throws JSONException when error_code is missing or not numeric, which
                    // skips every branch below and leaves only a stack trace, with no toast.
                    int errorCode = response.getInt("error_code");

                    // Success needs both status true and error code 0; e.g. status true with error
                    // code 5 falls through to the generic error toast.
                    if (response.getBoolean("status") && errorCode == 0) {
                        //Successful
                        EventTracker.trackEvent("UPDATE_ID_PASSPORT", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("UPDATE_ID_PASSPORT", "SUCCESS", "");
                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật thông tin thành công !",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Closing the screen and posting AccountChangedEvent
                                        // happen only when the user taps the dialog, not when the
                                        // response arrives.
                                        dialogInterface.dismiss();
                                        ((Activity) context).finish();
                                        EventBus.getDefault().post(new AccountChangedEvent(""));
                                    }
                                });

                        return;
                    }

                    // error code -2: open the login screen with the configured login methods
                    if (errorCode == -2) {
                        try {
                            // The login methods come from the bundled config.sdk asset. Any
                            // failure here, such as a missing asset, bad JSON or a method list
                            // that is not an ArrayList, is only printed, and no toast is shown.
                            String configFile = AssetReader.readFile(context.getPackageName(), "config.sdk");

                            LoginConfig config = LoginConfig.fromJson(new JSONObject(configFile));

                            Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle args = new Bundle();
                            args.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());

                            intent.putExtras(args);

                            context.startActivity(intent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // This case records no analytics event and does not finish this screen.
                        return;
                    }

                    //Error
                    String message = response.optString("message");
                    // optString gives an empty string when message is missing, so both events and
                    // the toast then carry empty text.
                    EventTracker.trackEvent("UPDATE_ID_PASSPORT", "ERROR", message);
                    AnalyticsTracker.trackEvent("UPDATE_ID_PASSPORT", "ERROR", message);
                    ToastHelper.show(context, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The same guard as the success path: the dialog is dismissed only while it is
                // shown and the activity is not finishing.
                if(progressDialog!=null && !((Activity)context).isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();

                // Events carry the Volley message when there is one, else an empty label, while
                // the user always sees the fixed maintenance string.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("UPDATE_ID_PASSPORT", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("UPDATE_ID_PASSPORT", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("UPDATE_ID_PASSPORT", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("UPDATE_ID_PASSPORT", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
