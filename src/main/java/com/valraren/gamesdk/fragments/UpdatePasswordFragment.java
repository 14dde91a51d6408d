/*
 * Shows a form for changing the account password. After the server accepts the change, it logs in
 * again with the new password and stores the fresh session. onReady builds the validator and must
 * run before a click. A valid submit shows a progress dialog and calls apiClient.updatePassword,
 * and the success listener confirms, then starts apiClient.login on the user's tap; code -2 opens
 * the login screen instead, and other failures are toasted. After the login, the screen finishes
 * and AccountChangedEvent is posted, unless the login response fails to parse or yields no
 * session.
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
import com.valraren.gamesdk.validation.matchers.PasswordMatchValidator;
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.validation.rules.NoSpaceValidator;
import com.valraren.gamesdk.validation.rules.PasswordPolicyValidator;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordFragment extends BaseFragment implements View.OnClickListener {

    private ScoinButton completeButton;
    private ImageButton closeButton;
    private ImageButton backButton;

    /**
     * Created in onReady, so onClick relies on onReady having run first.
     */
    private FormValidator validator;

    //input
    private ScoinEditText oldPasswordInput;
    private ScoinEditText newPasswordInput;
    private ScoinEditText confirmPasswordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_pw, container, false);

        completeButton = (ScoinButton)rootView.findViewById(R.id.btn_complete);
        backButton = (ImageButton)rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton)rootView.findViewById(R.id.btn_close);
        // INVISIBLE keeps the close button's layout space; it has no click listener, so only back
        // is active.
        closeButton.setVisibility(View.INVISIBLE);

        //input
        oldPasswordInput = (ScoinEditText)rootView.findViewById(R.id.edt_old_password);
        newPasswordInput = (ScoinEditText)rootView.findViewById(R.id.edt_new_password);
        confirmPasswordInput = (ScoinEditText)rootView.findViewById(R.id.edt_confirm_password);

        completeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    protected void onSetup() {

    }

    @Override
    protected void onReady() {
        validator = new FormValidator();

        //old password
        FieldValidator oldPasswordValidator = new FieldValidator(oldPasswordInput);
        // The old password gets no length or policy rule here, only the space check.
        oldPasswordValidator.addRule(new NoSpaceValidator(context));

        FieldValidator newPasswordValidator = new FieldValidator(newPasswordInput);
        newPasswordValidator.addRule(new NoSpaceValidator(context));

        // Built from both the new and the confirm input and registered as a field of its own; the
        // confirm box has no other rule.
        PasswordMatchValidator confirmMatchValidator = new PasswordMatchValidator(newPasswordInput, confirmPasswordInput);

        LengthValidator pwLengthValidator = new LengthValidator(context, R.string.validator_string_length);
        // "." matches any character except a line break, so 6 to 16 characters pass; e.g. "abc12"
        // (5) fails and "abc123" (6) passes. The new password's rules are added as no-space, then
        // length, then policy.
        pwLengthValidator.setPattern("^.{6,16}$");
        newPasswordValidator.addRule(pwLengthValidator);

        newPasswordValidator.addRule(new PasswordPolicyValidator(context));

        //build
        validator.addField(newPasswordValidator);
        validator.addField(oldPasswordValidator);
        validator.addField(confirmMatchValidator);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_complete) {
            if (validator.validate()) {
                showProgressDialog("", true);
                // Both passwords are trimmed. The later login trims the new password the same way,
                // so it sends the same value that was just set.
                apiClient.updatePassword(requestTag, deviceInfo.getAccessToken(),
                        oldPasswordInput.getText().toString().trim(),
                        newPasswordInput.getText().toString().trim(),
                        createUpdateSuccessListener(), createUpdateErrorListener());
            }
        } else if (viewId == R.id.btn_back) {
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createUpdateSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // Cached under requestTag; the follow-up login response uses the same tag and
                // replaces this entry.
                responseCache.put(requestTag, response.toString());

                if (progressDialog!=null && !((Activity)context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // A missing or non-numeric error_code throws here, skipping all branches
                    // below, so the user sees no message.
                    int errorCode = response.getInt("error_code");

                    // Success needs status true and error code 0; any other pair goes to the -2
                    // check or the error toast.
                    if (response.getBoolean("status") && errorCode == 0) {
                        //Successful
                        EventTracker.trackEvent("UPDATE_PW", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("UPDATE_PW", "SUCCESS", "");

                        DialogHelper.showMessageDialog(context, "Thông báo", "Chúc mừng bạn đã cập nhật mật khẩu thành công ",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The login starts only when the user taps, reading the
                                        // new password from the input at that moment. No progress
                                        // dialog is shown for it, so its listeners have none to
                                        // dismiss.
                                        dialogInterface.dismiss();

                                        // log in again with the new password
                                        apiClient.login(requestTag, deviceInfo.getAccountName(),
                                                newPasswordInput.getText().toString().trim(),
                                                createLoginSuccessListener(), createLoginErrorListener());
                                    }
                                });



                        // Closing the screen is left to the login listeners.
                        return;
                    }

                    // error code -2: open the login screen with the configured login methods
                    if (errorCode == -2) {
                        try {
                            // Login methods come from the bundled config.sdk asset; a missing
                            // asset, bad JSON or a non-ArrayList method list is only printed.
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

                        // No analytics event is recorded, and this screen is not finished for code
                        // -2.
                        return;
                    }

                    //Error
                    String message = response.optString("message");
                    // An absent message becomes an empty string in both events and the toast.
                    EventTracker.trackEvent("UPDATE_PW", "ERROR", message);
                    AnalyticsTracker.trackEvent("UPDATE_PW", "ERROR", message);
                    ToastHelper.show(context, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createUpdateErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed only while it is shown and the host activity is not finishing.
                if(progressDialog!=null && !((Activity)context).isFinishing() && progressDialog.isShowing()) progressDialog.dismiss();

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("UPDATE_PW", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("UPDATE_PW", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("UPDATE_PW", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("UPDATE_PW", "CONNECTION_ERROR", "");
                }
                // The user always gets the fixed maintenance string; the Volley message goes only
                // to the events.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Handles the follow-up login and, like the update listeners, casts context to the host
     * Activity.
     */
    private Response.Listener<JSONObject> createLoginSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // This replaces the cached update response, since both use requestTag.
                responseCache.put(requestTag, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // The same success test as the update: status true and error code 0.
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("LOGIN", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("LOGIN", "SUCCESS", "");

                        // If fromJson returns null, nothing is saved and the screen stays open.
                        // Otherwise the session is saved before the activity finishes and the
                        // event is posted.
                        ScoinSession session = ScoinSession.fromJson(response);
                        if (session != null) {
                            deviceInfo.saveSession(session);
                            ((Activity)context).finish();
                            EventBus.getDefault().post(new AccountChangedEvent(""));
                        }

                    } else {
                        // A rejected login is only tracked, not shown. As on a connection failure,
                        // the screen closes, since the password change already succeeded.
                        String message = response.optString("message");
                        EventTracker.trackEvent("LOGIN", "ERROR", message);
                        AnalyticsTracker.trackEvent("LOGIN", "ERROR", message);
                        ((Activity)context).finish();
                        EventBus.getDefault().post(new AccountChangedEvent(""));
                    }
                } catch (JSONException e) {
                    // A missing status or error_code ends here, leaving the screen open with
                    // nothing shown.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createLoginErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same labelling as the update error listener, but no toast is shown; the screen
                // then closes as it does after a rejected login.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("LOGIN", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("LOGIN", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("LOGIN", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("LOGIN", "CONNECTION_ERROR", "");
                }

                ((Activity)context).finish();
                EventBus.getDefault().post(new AccountChangedEvent(""));
            }
        };
    }


}
