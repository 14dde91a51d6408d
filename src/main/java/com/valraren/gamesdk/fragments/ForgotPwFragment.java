/*
 * First step of password recovery: the user types a user name, which is required, and Next asks
 * the server for that account's information while a loading dialog shows. A successful reply is
 * parsed into UserInfo and opens one of two reset screens, chosen by the isForeigner flag. Each
 * reset screen receives the account's phone and the typed user name under the keys that
 * ForgotPwForeignerFragment reads. A linked-phone check, a user-name match and the server's status
 * decide whether navigation, a toast or nothing happens. Connection and parse failures show the
 * maintenance message.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.RequiredRule;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwFragment extends BaseFragment implements View.OnClickListener {
    private ScoinEditText usernameField;
    private ScoinButton nextButton;
    private ImageButton backButton;
    private FormValidator validatorGroup;
    private ImageButton closeButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw, container, false);
        nextButton = (ScoinButton)rootView.findViewById(R.id.btn_next);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);
        // Only the back button is active; the close button is hidden.
        closeButton.setVisibility(View.INVISIBLE);
        usernameField = (ScoinEditText)rootView.findViewById(R.id.edt_username);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("FORGOT_PW");
        AnalyticsTracker.trackScreen(getActivity(), "FORGOT_PW");

    }

    @Override
    protected void onReady() {
        // The validator is built here, so the Next click depends on onReady having run before it.
        validatorGroup = new FormValidator();
        FieldValidator usernameValidator = new FieldValidator(usernameField);

        usernameValidator.addRule(new RequiredRule(context));

        validatorGroup.addField(usernameValidator);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_back) {
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.btn_next) {
            if(validatorGroup.validate()) {
                // Either listener below dismisses this loading dialog when the reply or error
                // arrives.
                showProgressDialog("", true);
                apiClient.checkUserInfo(requestTag, usernameField.getText().toString(), checkUserInfoListener(), checkUserInfoErrorListener());
            }
        }
    }
    private Response.Listener<JSONObject> checkUserInfoListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Keeps the raw reply under requestTag.
                responseCache.put(requestTag,response.toString());

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    // Success requires status true and error_code 0; a missing key throws
                    // JSONException and leads to the maintenance toast.
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("CHECK_USER_INFO", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("CHECK_USER_INFO", "SUCCESS","");
                        UserInfo userInfo = UserInfo.fromJson(response);

                        // If the reply has no user name, nothing happens: no toast and no
                        // navigation.
                        if(!TextUtils.isEmpty(userInfo.username)) {
                            if(!TextUtils.isEmpty(userInfo.phone)) {
                                // Navigation requires the returned name to equal the field's
                                // current text exactly, so typing "Abc" against a stored "abc"
                                // does nothing.
                                if (TextUtils.equals(userInfo.username, usernameField.getText().toString())) {
                                    // Non-foreign accounts go to ForgotPasswordFragment and
                                    // foreign accounts go to ForgotPwForeignerFragment, each under
                                    // its own tag.
                                    if (!userInfo.isForeigner) {

                                        // The tag lookup keeps a second copy of the same reset
                                        // screen from being stacked on repeated taps.
                                        if (getFragmentManager().findFragmentByTag("forgot_pw_local") == null) {

                                            Fragment forgetFragment = new ForgotPasswordFragment();
                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                            ft.replace(R.id.container, forgetFragment, "forgot_pw_local");
                                            ft.addToBackStack(null);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("com.valraren.gamesdk.user_phone", userInfo.phone);
                                            // Passes the typed name, which at this point equals
                                            // userInfo.username.
                                            bundle.putString("com.valraren.gamesdk.user_name", usernameField.getText().toString());
                                            forgetFragment.setArguments(bundle);
                                            ft.commit();

                                        }
                                    } else {

                                        // Same lookup as the non-foreign branch, but with this
                                        // screen's own tag.
                                        if (getFragmentManager().findFragmentByTag("forgot_pw_foreigner") == null) {

                                            Fragment forgetFragment = new ForgotPwForeignerFragment();
                                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                                            ft.replace(R.id.container, forgetFragment, "forgot_pw_foreigner");
                                            ft.addToBackStack(null);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("com.valraren.gamesdk.user_phone", userInfo.phone);
                                            bundle.putString("com.valraren.gamesdk.user_name", usernameField.getText().toString());
                                            forgetFragment.setArguments(bundle);
                                            ft.commit();
                                        }
                                    }
                                }
                            }else {
                                // An account with no linked phone cannot receive a missed call or
                                // OTP, so the user is told and the screen stays open.
                                ToastHelper.show(context,"Tài khoản chưa liên kết số điện thoại !");
                                EventTracker.trackEvent("CHECK_USER_INFO", "ERROR", "Tài khoản chưa liên kết số điện thoại");
                                AnalyticsTracker.trackEvent("CHECK_USER_INFO", "ERROR","Tài khoản chưa liên kết số điện thoại");
                            }
                        }
                    } else {
                        // A reply with status false or a nonzero error_code is reported as a
                        // nonexistent account, whatever its cause.
                        EventTracker.trackEvent("CHECK_USER_INFO", "ERROR", "Không tồn tại user");
                        AnalyticsTracker.trackEvent("CHECK_USER_INFO", "ERROR","Không tồn tại user");
                        ToastHelper.show(context, "Tài khoản không tồn tại. Vui lòng kiểm tra lại !");
                    }

                } catch (JSONException e) {
                    // A malformed reply is logged and shows the maintenance message.
                    e.printStackTrace();
                    ToastHelper.show(context, context.getString(R.string.maintain_error_message));
                }
            }
        };
    }

    private Response.ErrorListener checkUserInfoErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The tracked detail is the error message when there is one, and an empty string
                // otherwise.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("CHECK_USER_INFO", "CONNECTION_ERROR",
                            error.getMessage());
                    AnalyticsTracker.trackEvent("CHECK_USER_INFO", "CONNECTION_ERROR",
                            error.getMessage());
                } else {
                    EventTracker.trackEvent("CHECK_USER_INFO", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("CHECK_USER_INFO", "CONNECTION_ERROR", "");
                }
                // Every connection failure ends with the generic maintenance toast, and the user
                // can tap Next again.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }
}
