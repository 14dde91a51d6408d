/*
 * Drives a password reset screen: it reads the user's name and phone from the fragment arguments,
 * shows them in highlighted note texts, and checks a new password, its confirmation and an OTP
 * before sending the reset request. onCreateView wires the views and the click handler, and
 * onReady builds the form validator that the reset button uses. The server reply goes to one of
 * two Volley listeners. A successful reset shows a dialog, and confirming it replaces this screen
 * with a login screen set up from a bundled config asset. The SMS button opens the phone's SMS
 * composer with a fixed body built from the user name.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {
    private ScoinEditText confirmPasswordInput, newPasswordInput, otpInput;
    private ScoinTextView noteText, noteText1, smsLabel;
    private ScoinButton smsButton,forgotPasswordButton;
    private ImageButton backButton, closeButton;
    private FormValidator formValidator;
    /**
     * Both default to empty, so formatting and span offsets still work without arguments. An empty
     * user name blocks the reset request and turns the SMS button into a back button.
     */
    private String userName = "", userPhone = "";
    /**
     * Set only when the fragment has arguments; otherwise it stays null.
     */
    private Bundle args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_forgot_pw_native, container, false);
        confirmPasswordInput = (ScoinEditText)rootView.findViewById(R.id.edt_confirm_password);
        newPasswordInput = (ScoinEditText)rootView.findViewById(R.id.edt_new_password);
        otpInput = (ScoinEditText)rootView.findViewById(R.id.edt_otp);
        noteText = (ScoinTextView)rootView.findViewById(R.id.tv_note);
        noteText1 = (ScoinTextView)rootView.findViewById(R.id.tv_note1);
        smsLabel  = (ScoinTextView)rootView.findViewById(R.id.btn_sms_left);
        smsButton = (ScoinButton)rootView.findViewById(R.id.btn_sms_right);
        forgotPasswordButton = (ScoinButton)rootView.findViewById(R.id.btn_forgot_pw);
        backButton = (ImageButton)rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton)rootView.findViewById(R.id.btn_close);
        // INVISIBLE hides the close button but keeps its layout space, unlike GONE.
        closeButton.setVisibility(View.INVISIBLE);
        
        smsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        // Must run before the strings below are formatted, because both the texts and the span
        // offsets depend on userName and userPhone.
        readArguments();
        String noteString = String.format(context.getResources().getString(R.string.lbl_forgot_pw2_note1), userName);
        Spannable wordToSpan = new SpannableString(noteString);

        // Bolds from a fixed offset of 87 to the end, so the formatted note must be at least 87
        // characters long; setSpan rejects a start past the end.
        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 87, noteString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText.setText(wordToSpan);
       
        String noteStringGt = String.format(context.getResources().getString(R.string.lbl_forgot_pw2_note2),
                AssetReader.formatDisplayText(userPhone), userName);
        Spannable wordToSpan1 = new SpannableString(noteStringGt);
        // These offsets count userPhone.length(), but the text is formatted with
        // AssetReader.formatDisplayText(userPhone). For a 10-character phone and a 5-character name,
        // this span covers 66 to 71, and the span below starts at 75.
        wordToSpan1.setSpan(
                new ForegroundColorSpan(0xFF4FC1E9),
                userPhone.length() + 56,
                userPhone.length() + 56 + userName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan1.setSpan(
                new StyleSpan(Typeface.BOLD),
                userPhone.length() + 56,
                userPhone.length() + 56 + userName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The second range starts four characters after the name span ends and runs to the end of
        // the text. Both ranges get the same color and bold styling.
        wordToSpan1.setSpan(
                new ForegroundColorSpan(0xFF4FC1E9),
                userPhone.length() + 60 + userName.length(),
                noteStringGt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan1.setSpan(
                new StyleSpan(Typeface.BOLD),
                userPhone.length() + 60 + userName.length(),
                noteStringGt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noteText1.setText(wordToSpan1);
        
        String  SMSSyntax = String.format(context.getResources().getString(R.string.lbl_sms_syntax_fw), userName);
        Spannable wordSMS = new SpannableString( SMSSyntax);
        // With a 5-character name, this range covers 0 to 13. The second range starts at 18 and
        // runs to the end, which leaves five characters unstyled between them.
        wordSMS.setSpan(
                new ForegroundColorSpan(0xFF4FC1E9),
                0,
                8+ userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordSMS.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                8+ userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordSMS.setSpan(
                new ForegroundColorSpan(0xFF4FC1E9),
                13+ userName.length(),
                SMSSyntax.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordSMS.setSpan(
                new StyleSpan(Typeface.BOLD),
                13+ userName.length(),
                SMSSyntax.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        smsLabel.setText(wordSMS);
       
        return rootView;
    }

    @Override
    protected void onSetup() {
        // The same screen name is reported to both trackers.
        EventTracker.trackScreen("FORGOT_PW_NATIVE");
        AnalyticsTracker.trackScreen(getActivity(), "FORGOT_PW_NATIVE");

    }

    // Setting up field validation
    @Override
    protected void onReady() {
        // Build and attach validator
        formValidator = new FormValidator();
        // The new password must be present, 6 to 16 characters long and free of spaces.
        FieldValidator newPasswordValidator = new FieldValidator(newPasswordInput);
        newPasswordValidator.addRule(new RequiredRule(context));
        PasswordMatchValidator passwordMatchValidator = new PasswordMatchValidator(newPasswordInput,
                confirmPasswordInput);
        LengthValidator lengthValidator = new LengthValidator(context, R.string.validator_string_length);

        // For example, a 5-character password fails, and one of 16 characters passes. In Java
        // regex, "." does not match line terminators by default.
        lengthValidator.setPattern("^.{6,16}$");
        newPasswordValidator.addRule(lengthValidator);
        newPasswordValidator.addRule(new NoSpaceValidator(context));

        // The OTP is only required to be non-empty; its format is not checked here.
        FieldValidator otpValidator = new FieldValidator(otpInput);
        otpValidator.addRule(new RequiredRule(context));
        formValidator.addField(newPasswordValidator);
        formValidator.addField(otpValidator);
        // The match check compares the new password field with the confirmation field. It is
        // registered as a separate entry next to the two field validators.
        formValidator.addField(passwordMatchValidator);

    }

    /**
     * Each key is checked on its own. A missing key keeps the empty default, and a present key
     * replaces it with the stored string.
     */
    private void readArguments() {
        if (getArguments() != null) {
            args = getArguments();
            if (args.containsKey("com.valraren.gamesdk.user_phone")) {
                userPhone = getArguments().getString("com.valraren.gamesdk.user_phone");
            }
            if (args.containsKey("com.valraren.gamesdk.user_name")) {
                userName = getArguments().getString("com.valraren.gamesdk.user_name");
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Only the back, reset and SMS buttons have this listener, so other ids fall through.
        switch (v.getId()) {
        case R.id.btn_back:
            getFragmentManager().popBackStack();
            break;
        case R.id.btn_forgot_pw:
            // formValidator comes from onReady, so that setup must have run before a click.
            if (formValidator.validate()) {
                // No request, and no progress dialog, when userName is empty.
                if (!TextUtils.isEmpty(userName)) {
                    showProgressDialog("", true);
                    // requestTag is the same key that the success listener later uses in
                    // responseCache.
                    apiClient.forgotPassword(requestTag, userName, newPasswordInput.getText().toString(), otpInput.getText()
                            .toString(), null, createSuccessListener(), createErrorListener());
                }

            }

            break;
        case R.id.btn_sms_right:
        	if(!TextUtils.isEmpty(userName)){
				try {
					// Opens the SMS app addressed to a fixed number, with a body of "MID OTP "
					// plus the user name. Any exception, such as no activity handling the intent,
					// is swallowed, so the tap then does nothing.
					Uri uri = Uri.parse("smsto:8030");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", "MID OTP "+userName);
					startActivity(it);
				} catch (Exception e) {
					
				}
			
			}
			else{
				// With no user name there is nothing to send, so the button returns to the
				// previous screen.
				getFragmentManager().popBackStack();
			}
            break;
        }

    }

    /**
     * Volley calls this listener with the parsed JSON body when the request succeeds at the
     * transport level.
     */
    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(final JSONObject jsonResponse) {
                // The raw response is stored under requestTag before it is parsed, so malformed replies
                // are stored too.
                responseCache.put(requestTag, jsonResponse.toString());
                // The dialog is dismissed only if it exists, is showing and the activity is not
                // finishing. The cast requires context to be an Activity.
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
                
                try {
                    // getBoolean and getInt throw when a key is missing. The catch at the end then
                    // prints the trace and shows the maintenance message.
                    boolean status = jsonResponse.getBoolean("status");
                    int errorCode = jsonResponse.getInt("error_code");

                    // Both conditions must hold. For example, status true with error_code 2 takes
                    // the error branch.
                    if (status && errorCode == 0) {

                        EventTracker.trackEvent("FORGOT_PW",
                                "SUCCESS", "");
                        AnalyticsTracker.trackEvent("FORGOT_PW", "SUCCESS", "");
                        DialogHelper.showMessageDialog(
                                context,
                                "Thông báo",
                                "Chúc mừng bạn lấy lại mật khẩu thành công",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // On OK, reads the config.sdk asset, builds a login screen
                                        // with the configured login methods and swaps it into the
                                        // container. Adding it to the back stack means back
                                        // returns here. Any failure is caught silently, and only
                                        // the dialog closes.
                                        Fragment newFragment = null;
                                        try {
                                            String json = AssetReader.readFile(context.getPackageName(),
                                                    "config.sdk");
                                            LoginConfig config = LoginConfig.fromJson(new JSONObject(json));

                                            Bundle bundle = new Bundle();
                                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods",
                                                    (ArrayList<String>) config.getLoginMethods());
                                            newFragment = new LoginFragment();
                                            FragmentTransaction transaction = getFragmentManager()
                                                    .beginTransaction();
                                            transaction.replace(R.id.container, newFragment);
                                            transaction.addToBackStack(null);
                                            // The arguments are set before commit, so they are in
                                            // place when the transaction runs.
                                            newFragment.setArguments(bundle);
                                            transaction.commit();
                                        } catch (Exception e) {

                                        }

                                    }
                                });

                    } else {
                        // If the message key is missing, this throws, and the maintenance message
                        // is shown instead of the tracking and the toast below.
                        String message = jsonResponse.getString("message");

                        // The server's message is used both as the event label and as the toast
                        // text.
                        EventTracker.trackEvent("FORGOT_PW", "ERROR", message);
                        AnalyticsTracker.trackEvent("FORGOT_PW", "ERROR", message);
                        ToastHelper.show(context, message);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastHelper.show(context, context.getString(R.string.maintain_error_message));
                }

            }

        };

    }

    /**
     * Handles transport failures with the same dialog guard as the success path. It also ends in
     * the same maintenance toast as a malformed success reply, so the user sees one message for
     * both cases.
     */
    private Response.ErrorListener createErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
                // A null error or an empty message is logged with an empty label.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("FORGOT_PW",
                            "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("FORGOT_PW",
                            "CONNECTION_ERROR", error.getMessage());

                }
                else{
                	EventTracker.trackEvent("FORGOT_PW",
                            "CONNECTION_ERROR","");
                    AnalyticsTracker.trackEvent("FORGOT_PW",
                            "CONNECTION_ERROR","");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));

            }

        };

    }

}
