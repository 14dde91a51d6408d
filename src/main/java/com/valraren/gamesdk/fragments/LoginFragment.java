/*
 * Signs a player in with a username and password, or hands over to another login screen, and then
 * decides where a successful login goes. onCreateView shows the optional buttons according to the
 * "com.valraren.gamesdk.login.methods" argument, and onClick either starts apiClient.login or
 * replaces this fragment through open(). The login answer reaches loginListener. On success it
 * saves the session, counts the login and may ask getUserInfo, whose two listeners end in either
 * AddPhoneFragment or finishLogin. All callbacks share the inherited requestTag, progressDialog
 * and deviceInfo, so they must run while the fragment is attached.
 */
package com.valraren.gamesdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.common.SdkConstants;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinEditText;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The username and password login, with a way to each configured login method: "vtcid" (the web
 * login) and "google". A login ends as on the other login screens: the session is saved, every
 * LOGIN_INTERVAL-th login of an account of type 0 without a phone goes on to AddPhoneFragment,
 * and otherwise the session is broadcast as com.scoin.login.success and the activity finishes.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled in onCreateView and read only when btn_login is tapped.
     */
    private ScoinEditText usernameField, passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        usernameField = (ScoinEditText) rootView.findViewById(R.id.edt_username);
        passwordField = (ScoinEditText) rootView.findViewById(R.id.edt_password);
        // A missing arguments Bundle or a missing list both give null, which hides both optional
        // buttons below instead of failing.
        ArrayList<String> loginMethods = getArguments() == null ? null : getArguments().getStringArrayList("com.valraren.gamesdk.login.methods");
        // A button shows only when its exact key is in the list; for example ["google"] shows
        // btn_gg and hides btn_vtcid.
        rootView.findViewById(R.id.btn_vtcid).setVisibility(loginMethods != null && loginMethods.contains("vtcid") ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btn_gg).setVisibility(loginMethods != null && loginMethods.contains("google") ? View.VISIBLE : View.GONE);
        // One listener serves all five buttons and onClick tells them apart by view id. A button
        // hidden with GONE can't be tapped, so its listener has no effect.
        for (int id : new int[]{R.id.btn_login, R.id.btn_vtcid, R.id.btn_gg, R.id.btn_close, R.id.btn_forgot_password}) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("LOGIN");
        AnalyticsTracker.trackScreen(getActivity(), "LOGIN");
    }

    @Override
    protected void onReady() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            // Not cancelable, so the dialog stays up until one of the two login listeners
            // dismisses it.
            showProgressDialog(context.getString(R.string.logging_in), false);
            // Only the username is trimmed; spaces at either end of the password are sent as
            // typed.
            apiClient.login(requestTag, usernameField.getText().toString().trim(), passwordField.getText().toString(),
                    loginListener(), loginErrorListener());
        } else if (id == R.id.btn_vtcid) {
            open(new VtcIdLoginFragment());
        } else if (id == R.id.btn_gg) {
            open(new InReviewLoginFragment());
        } else if (id == R.id.btn_forgot_password) {
            open(new ForgotPwFragment());
        } else if (id == R.id.btn_close) {
            getActivity().finish();
        }
    }

    /** Shows another login screen in place of this one, with the same arguments. */
    private void open(Fragment fragment) {
        // The same Bundle is handed on, so the next screen still receives the login-methods list.
        fragment.setArguments(getArguments());
        // addToBackStack lets Back bring the player to this screen again.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    private Response.Listener<JSONObject> loginListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The raw answer is cached under requestTag before any check, so failed logins are
                // cached too.
                responseCache.put(requestTag, response.toString());
                progressDialog.dismiss();
                ScoinSession session = ScoinSession.fromJson(response);
                // All three must hold: status true, error_code present and 0 (a missing code reads
                // as -1), and a session that parsed. For example, {"status":true,"error_code":0}
                // with no session data goes to the error dialog.
                if (response.optBoolean("status") && response.optInt("error_code", -1) == 0 && session != null) {
                    EventTracker.trackEvent("LOGIN", "SUCCESS", "");
                    AnalyticsTracker.trackEvent("LOGIN", "SUCCESS", "");
                    // The session is saved before the phone check, so it stays saved even when the
                    // flow moves on to AddPhoneFragment.
                    deviceInfo.saveSession(session);
                    // The count is raised before the test below, so the test sees this login. With
                    // an interval of 3, for example, logins 3, 6 and 9 pass the first condition.
                    deviceInfo.setLoginCount(deviceInfo.getLoginCount() + 1);
                    if (deviceInfo.getLoginCount() % SdkConstants.LOGIN_INTERVAL == 0 && session.accountType == 0 && !deviceInfo.isPhoneUpdated()) {
                        // finishLogin waits for this request; both of its listeners end it.
                        apiClient.getUserInfo(requestTag, session.accessToken, phoneCheckListener(session), phoneCheckErrorListener(session));
                    } else {
                        finishLogin(session);
                    }
                } else {
                    // optString gives "" when there is no "message", so the dialog can show an
                    // empty text.
                    String message = response.optString("message");
                    EventTracker.trackEvent("LOGIN", "ERROR", message);
                    AnalyticsTracker.trackEvent("LOGIN", "ERROR", message);
                    DialogHelper.showMessageDialog(context, context.getString(R.string.title_login_err), message, null);
                }
            }
        };
    }

    private Response.ErrorListener loginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A connection failure shows a toast instead of the error dialog, and only
                // EventTracker records it.
                progressDialog.dismiss();
                EventTracker.trackEvent("LOGIN", "CONNECTION_ERROR", String.valueOf(error.getMessage()));
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /** An account without a phone goes on to add one; any other answer ends the login. */
    private Response.Listener<JSONObject> phoneCheckListener(final ScoinSession session) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing "data" sets mobile to "", but the test below needs data, so an answer
                // without "data" just finishes the login.
                JSONObject data = response.optJSONObject("data");
                String mobile = data == null ? "" : data.optString("mobile");
                // A phone counts as absent when "mobile" is empty, missing, or the text "null".
                // For example, {"data":{"mobile":"null"}} opens AddPhoneFragment, while
                // {"data":{"mobile":"09..."}} finishes.
                if (data != null && (TextUtils.isEmpty(mobile) || "null".equals(mobile))) {
                    Fragment fragment = new AddPhoneFragment();
                    Bundle bundle = new Bundle();
                    // AddPhoneFragment gets a new Bundle holding only the update type and the
                    // session, without this screen's login methods.
                    bundle.putSerializable(SdkConstants.UPDATE_TYPE, SessionType.LOGIN);
                    bundle.putParcelable("com.valraren.gamesdk.user", session);
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
                } else {
                    finishLogin(session);
                }
            }
        };
    }

    private Response.ErrorListener phoneCheckErrorListener(final ScoinSession session) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed phone check never blocks the login; the player is let in with the saved
                // session.
                finishLogin(session);
            }
        };
    }
}
