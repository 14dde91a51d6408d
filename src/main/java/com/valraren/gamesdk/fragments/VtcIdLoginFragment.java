/*
 * Signs the user in through a web page and turns the page's JSON result into a saved session. The
 * WebView loads the login URL. Once a page finishes on the success URL, it hides itself and runs a
 * script that hands the page text to the JsBridge registered as HTMLOUT. The bridge parses the
 * result, saves the session, bumps the login count, and on some logins asks the server whether the
 * account has a phone number. That answer either opens AddPhoneFragment or calls finishLogin, and
 * a failed check also calls finishLogin.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.common.SdkConstants;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.widgets.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VtcIdLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The simple class name, used both as the log tag and as the request tag for the phone check.
     */
    private final String logTag = getClass().getSimpleName();
    private ImageButton closeButton, backButton;
    private WebView webView;
    /**
     * Written by the WebViewClient callbacks on the UI thread and read by JsBridge.processHTML,
     * which WebView calls on a different thread; volatile makes the latest URL visible there.
     */
    private volatile String currentUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_vtcid, container, false);

        webView = (WebView) rootView.findViewById(R.id.wv);
        backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        backButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);

        //enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        //add java script interface
        webView.addJavascriptInterface(new JsBridge(getActivity()), "HTMLOUT");

        // onPageStarted shows the progress dialog for each navigation and onPageFinished dismisses
        // it. The dismissal is skipped while the activity is finishing, and any exception from it
        // is only logged.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentUrl = url;
                showProgressDialog("", false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                currentUrl = url;
                Log.e("onPageFinished", url);
                try {
                    if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Log.w(logTag, "wtf exception onPageFinished! " + e.toString());
                }

                // On the success URL the page is hidden and a script passes the body's text to the
                // bridge, so the JSON reply is read as plain text rather than left on screen.
                if (apiClient.isLoginSuccessUrl(url)) {
                    view.setVisibility(View.INVISIBLE);
                    //get html content and do the job you need
                    view.loadUrl("javascript:HTMLOUT.processHTML(document.body.textContent);");
                }
            }
        });

        webView.loadUrl(apiClient.getLoginUrl());

        return rootView;
    }

    @Override
    protected void onSetup() {
        ((TextView) progressView.findViewById(R.id.progress_dialog_msg))
                .setText(context.getString(R.string.logging_in));
    }

    @Override
    protected void onReady() {
        EventTracker.trackScreen("LOGIN_CHANNEL");
        AnalyticsTracker.trackScreen(getActivity(), "LOGIN_CHANNEL");
    }

    /**
     * handle click close button
     */
    @Override
    public void onClick(View v) {

        // Closing finishes the whole host activity, not just this fragment.
        if (v.getId() == R.id.btn_close) {
            getActivity().finish();
        }
    }

    /**
     * Replaces the container with AddPhoneFragment, passing SessionType.LOGIN as the update type
     * and the new session. Adding the transaction to the back stack lets Back return to this login
     * screen.
     */
    private void openUpdateFragment(ScoinSession session) {

        Fragment fragment = new AddPhoneFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putSerializable(SdkConstants.UPDATE_TYPE, SessionType.LOGIN);
        bundle.putParcelable("com.valraren.gamesdk.user", session);
        fragment.setArguments(bundle);

        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    //region Processing login response
    class JsBridge {

        private Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Entry point for the injected script. It acts only when the last reported page is a
         * success URL and the text parses as JSON, then branches on status and error_code.
         */
        @JavascriptInterface
        public void processHTML(String html) {

            // The URL is checked again because the bridge can be called from whatever page is
            // loaded. Reading the volatile field once keeps the null check and the success check
            // on the same value.
            String pageUrl = currentUrl;
            if (pageUrl == null || !apiClient.isLoginSuccessUrl(pageUrl)) {
                return;
            }

            JSONObject obj = null;
            try {
                // A body that is not JSON leaves obj null, and the method then does nothing more.
                obj = new JSONObject(html);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (obj != null) {
                try {
                    boolean status = obj.getBoolean("status");
                    int code = obj.getInt("error_code");
                    int loginStatus = 0;
                    if (obj.has("first_login"))
                        loginStatus = obj.getInt("first_login");

                    // Success needs both status true and error_code 0; anything else goes to the
                    // error dialog.
                    if (status && code == 0) {
                        EventTracker.trackEvent("LOGIN_CHANNEL", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("LOGIN_CHANNEL", "SUCCESS", "");

                        ScoinSession session = ScoinSession.fromJson(obj);
                        // A null session from fromJson ends the handling with no dialog and no
                        // finishLogin call.
                        if (session != null) {
                            deviceInfo.saveSession(session);
                            deviceInfo.setLoginCount(deviceInfo.getLoginCount() + 1);

                            // The count is saved before this test, so with a LOGIN_INTERVAL of 3
                            // the test passes on logins 3, 6, 9 and so on. Only accountType 0 with
                            // no phone recorded on the device asks the server; every other case
                            // finishes the login at once.
                            if (deviceInfo.getLoginCount() % SdkConstants.LOGIN_INTERVAL == 0 && session.accountType == 0 && !deviceInfo.isPhoneUpdated()) {
                                // check whether the account has a phone number
                                apiClient.getUserInfo(logTag, deviceInfo.getAccessToken(), createMobileCheckListener(session), createMobileCheckErrorListener(session));
                            } else {
                                // login done, no need to update phone
                                // send login broadcast and close this
                                finishLogin(session);
                            }
                        }
                    } else {
                        // optString yields an empty string when message is absent, and that empty
                        // text goes into both the tracking and the dialog.
                        String message = obj.optString("message");
                        EventTracker.trackEvent("LOGIN_CHANNEL", "ERROR", message);
                        AnalyticsTracker.trackEvent("LOGIN_CHANNEL", "ERROR", message);

                        DialogHelper.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.title_login_err), message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decides the end of a login that needed the phone check. The session is captured so that
     * either outcome can carry it on.
     */
    private Response.Listener<JSONObject> createMobileCheckListener(final ScoinSession session) {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                EventTracker.trackEvent("LOGIN_CHANNEL_GETINFO", "SUCCESS", "");
                AnalyticsTracker.trackEvent("LOGIN_CHANNEL_GETINFO", "SUCCESS", "");

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (status && errorCode == 0) {

                        // check number phone
                        JSONObject data = response.getJSONObject("data");
                        // A missing mobile key, the literal text "null" or an empty value all
                        // count as no phone and open AddPhoneFragment.
                        if (!data.has("mobile") || "null".equals(data.getString("mobile")) || TextUtils.isEmpty(data.getString("mobile")))
                            openUpdateFragment(session);
                        else {
                            finishLogin(session);
                        }
                    } else {
                        // A refused check still ends the login, as a failed connection does.
                        finishLogin(session);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A connection failure does not block the login: after tracking, the session is finished the
     * same way as when a phone number is on record.
     */
    private Response.ErrorListener createMobileCheckErrorListener(final ScoinSession session) {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("LOGIN_CHANNEL_GETINFO", "CONNECTION_ERROR", "");
                }

                finishLogin(session);
            }
        };
    }
    //endregion

}
