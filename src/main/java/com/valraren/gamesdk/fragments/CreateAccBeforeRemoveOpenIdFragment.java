/*
 * Lets a user signed in through a Facebook or Google account create a username and password before
 * that linked account is removed. onCreateView builds the view, reads the user and account type
 * from the arguments and formats a bolded warning. onReady then builds the validator group that
 * onClick relies on, so a click before onReady has run would find no group. A valid form sends the
 * access token and both fields to apiClient.createOpenIdAccount. On success the same arguments
 * bundle, plus the new username, goes to RemoveOpenIdAccActivity and the hosting activity
 * finishes.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.RemoveOpenIdAccActivity;
import com.valraren.gamesdk.models.AccountType;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.validation.rules.LengthValidator;
import com.valraren.gamesdk.validation.rules.NoSpaceValidator;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccBeforeRemoveOpenIdFragment extends BaseFragment implements View.OnClickListener {

    private ScoinEditText usernameField;
    private ScoinEditText passwordField;

    private ScoinButton updateButton;
    private ScoinTextView noteText;
    private ScoinTextView headerText;
    private ImageButton backButton;
    private ImageButton closeButton;

    private FormValidator validatorGroup;
    private FieldValidator usernameValidator;
    private FieldValidator passwordValidator;
    /**
     * Bundle filled by loadArguments; the success handler adds the new username to it and forwards
     * it, so it must be non-null by the time a create request succeeds.
     */
    private Bundle arguments;
    private UserInfo userInfo;
    /**
     * Picks which account name fills the warning; null or any value other than FACEBOOK or GOOGLE
     * leaves the note with its layout text.
     */
    private AccountType loginMethod;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_acc_before_remove_openid_acc, container, false);

        usernameField = (ScoinEditText) rootView.findViewById(R.id.edt_username);
        passwordField = (ScoinEditText) rootView.findViewById(R.id.edt_password);
        updateButton = (ScoinButton) rootView.findViewById(R.id.btn_update);
        noteText = (ScoinTextView) rootView.findViewById(R.id.tv_note);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        // Only the back and update buttons get click listeners; close stays hidden.
        closeButton.setVisibility(View.GONE);
        // Must run before the warning is built, since it is what sets userInfo and loginMethod.
        loadArguments();
        try {
            // Bold the account name and fixed ranges of the warning text, offset by the name's length
            if (userInfo != null && loginMethod == AccountType.FACEBOOK) {
                // The account name fills the string's format placeholder; a null name would make
                // the length() calls below throw, and the catch would swallow it.
                String text = String.format(context.getString(R.string.warn_remove_openid_acc), userInfo.facebookAccount);
                Spannable spannable = new SpannableString(text);
                // The bold ranges are fixed offsets shifted by the name's length: with a
                // 10-character name they cover 64–74, 97–110 and 114–121. If the formatted text is
                // shorter than an end index, setSpan throws, the empty catch absorbs it and the
                // note keeps its layout text.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.facebookAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 87 + userInfo.facebookAccount.length(), 100 + userInfo.facebookAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 104 + userInfo.facebookAccount.length(), 111 + userInfo.facebookAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                noteText.setText(spannable);
            } else if (userInfo != null && loginMethod == AccountType.GOOGLE) {
                String text = String.format(context.getString(R.string.warn_remove_openid_acc), userInfo.googleAccount);
                Spannable spannable = new SpannableString(text);
                // Same offsets as the Facebook branch, shifted by the Google account name's length
                // instead.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 64, 64 + userInfo.googleAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 87 + userInfo.googleAccount.length(), 100 + userInfo.googleAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 104 + userInfo.googleAccount.length(), 111 + userInfo.googleAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                noteText.setText(spannable);
            }

        } catch (Exception ex) {

        }
        headerText = (ScoinTextView) rootView.findViewById(R.id.tv_header);
        // Header text set in code replaces whatever the layout supplies.
        headerText.setText("Tài khoản kết nối");
        updateButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void onSetup() {

    }

    @Override
    protected void onReady() {
        // Username: letters, digits, '.' or '_', 4 to 30 characters. Password: any 6 to 16
        // characters with no spaces. Both fields also go through RequiredRule.
        validatorGroup = new FormValidator();
        // Both field validators go into one group so onClick can check the whole form with a
        // single validate call.
        usernameValidator = new FieldValidator(usernameField);
        usernameValidator.addRule(new RequiredRule(context));
        LengthValidator usernameLengthValidator = new LengthValidator(context, R.string.validator_user_name_string_length);
        usernameLengthValidator.setPattern("^[A-Za-z0-9._]{4,30}$");
        usernameValidator.addRule(usernameLengthValidator);
        passwordValidator = new FieldValidator(passwordField);
        passwordValidator.addRule(new RequiredRule(context));
        LengthValidator passwordLengthValidator = new LengthValidator(context, R.string.validator_string_length);
        passwordLengthValidator.setPattern("^.{6,16}$");
        passwordValidator.addRule(passwordLengthValidator);
        passwordValidator.addRule(new NoSpaceValidator(context));
        validatorGroup.addField(passwordValidator);
        validatorGroup.addField(usernameValidator);
        // The same screen name goes to both trackers.
        EventTracker.trackScreen("CREATE_USER_NAME_REMOVE_ACC");
        AnalyticsTracker.trackScreen(getActivity(), "CREATE_USER_NAME_REMOVE_ACC");
    }

    /**
     * Leaves arguments, userInfo and loginMethod null when there is no bundle or key; the casts
     * assume the stored values are a UserInfo and an AccountType.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                userInfo = (UserInfo) arguments.get("com.valraren.gamesdk.user");
            }
            if (arguments.containsKey("com.valraren.openid.acc.type")) {
                loginMethod = (AccountType) getArguments().get("com.valraren.openid.acc.type");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_update) {
            // No request is sent unless the group reports every rule as passing.
            if (validatorGroup.validate()) {
                showProgressDialog("", true);
                // requestTag ties the request to this fragment and is also the key the success
                // handler caches the raw response under.
                apiClient.createOpenIdAccount(this.requestTag,
                        deviceInfo.getAccessToken(),
                        usernameField.getText().toString(),
                        passwordField.getText().toString(),
                        createSuccessListener(),
                        createErrorListener()
                );
            }
        } else if (id == R.id.btn_back) {
            // Back finishes the hosting activity instead of returning to an earlier fragment.
            getActivity().finish();
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleCreateResponse(response);
            }

            public void handleCreateResponse(JSONObject response) {
                // The raw response is cached before any field is read, so it is stored even when
                // parsing fails below.
                responseCache.put(requestTag, response.toString());
                // The isFinishing check keeps a late response from touching the dialog of an
                // activity that is already closing.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    // Success needs both status true and error_code 0; any other pair falls to the
                    // else branch and shows the server's message.
                    if (status == true && errorCode == 0) {
                        EventTracker.trackEvent("CREATE_ACCOUNT_OPENID", "SUCCESS", "");
                        Intent intent = new Intent(context, RemoveOpenIdAccActivity.class);
                        // The trimmed username joins the user and account type already in the
                        // bundle, so the next screen receives all three. Finishing afterwards
                        // keeps Back from returning to this form.
                        arguments.putString("com.valraren.gamesdk.user.name.temp", usernameField.getText().toString().trim());
                        intent.putExtras(arguments);
                        startActivity(intent);
                        ((Activity) context).finish();
                    } else {
                        String message = response.getString("message");
                        EventTracker.trackEvent("CREATE_ACCOUNT_OPENID", "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    // A missing status, error_code or message ends handling here with no toast,
                    // after the dialog has already been dismissed.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The transport message is logged only when it is non-empty; the user always sees
                // the same maintenance text.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("CREATE_ACCOUNT_OPENID", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

}
