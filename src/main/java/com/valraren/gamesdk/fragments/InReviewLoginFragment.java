/*
 * Runs a Google-account login inside the SDK screen. A tap on the Google button lists the device's
 * Google accounts, asks AccountManager for an OAuth token for the chosen one, reads the Google
 * profile with that token and posts it to the SDK login API through apiClient. On success the
 * session is saved, the login counter is raised and push registration starts. On every
 * LOGIN_INTERVAL-th login of a type 0 account the fragment first fetches user info and opens
 * AddPhoneFragment when no phone is stored; otherwise it broadcasts the session and finishes the
 * host activity. All callbacks share progressDialog, context, deviceInfo and requestTag from
 * BaseFragment, and the registration id and app version stored in deviceInfo decide whether push
 * registration runs again.
 */
package com.valraren.gamesdk.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.RequestQueueHolder;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.common.SdkConstants;
import com.valraren.gamesdk.models.GoogleUserInfo;
import com.valraren.gamesdk.models.ScoinSession;
import com.valraren.gamesdk.models.SessionType;
import com.valraren.gamesdk.widgets.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InReviewLoginFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton btnClose;

    private ImageButton btnGoogle;

    /**
     * Holds the fragment arguments only when some were supplied; it stays null otherwise.
     */
    private Bundle arguments;

    /**
     * Set in onSetup, so a Google button click depends on onSetup having run first.
     */
    private AccountManager accountManager;

    /**
     * The token from the most recent successful AuthCallback; it is placed in the profile request
     * URL.
     */
    private String authToken;

    private ArrayList<String> loginMethods;

    /**
     * Created in registerGcm when Play Services are available, or lazily inside the background
     * registration task.
     */
    private GoogleCloudMessaging gcmClient;

    private String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * Written both by getRegistrationId and by the background registration task, which runs on a
     * worker thread.
     */
    private String registrationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the BaseFragment field, so the base class can reach the inflated layout.
        rootView = inflater.inflate(R.layout.fragment_inreview_login, container, false);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);

        btnGoogle = (ImageButton) rootView.findViewById(R.id.btn_gg);

        // The Google button is made visible here whatever visibility the layout gives it.
        btnGoogle.setVisibility(View.VISIBLE);
        btnGoogle.setOnClickListener(this);

        btnClose.setOnClickListener(this);
        return rootView;
    }

    /**
     * Sets the progress text before any request can show the dialog, then reads the arguments and
     * obtains the AccountManager that onClick uses.
     */
    @Override
    protected void onSetup() {
        ((TextView) progressView.findViewById(R.id.progress_dialog_msg))
                .setText(context.getString(R.string.logging_in));
        readArguments();
        accountManager = AccountManager.get(context);
    }

    /**
     * loginMethods stays null when there are no arguments or the methods key is absent.
     */
    private void readArguments() {
        if (this.getArguments() != null) {
            arguments = this.getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.login.methods")) {
                loginMethods = arguments.getStringArrayList("com.valraren.gamesdk.login.methods");
            }
        }
    }

    @Override
    protected void onReady() {
        EventTracker.trackScreen("INREVIEW_LOGIN");
        AnalyticsTracker.trackScreen(getActivity(), "INREVIEW_LOGIN");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_gg) {
            EventTracker.trackEvent("LOGIN_GG", "START", "");
            AnalyticsTracker.trackEvent("LOGIN_GG", "START", "");

            // The accounts array is final so that the dialog listener can index it with the tapped
            // position, which means the names must come back in the same order as the accounts.
            final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
            String[] accountNames = AssetReader.getAccountNames(accounts);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.title_gg_dialog));
            builder.setItems(accountNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog opened here is dismissed by the error branches of AuthCallback or
                    // by the later response listeners.
                    showProgressDialog("", true);
                    Account account = accounts[which];
                    Bundle options = new Bundle();
                    // The scope string is the oauth2: prefix followed by four space-separated
                    // scopes. The Handler created on the main thread makes AuthCallback run on the
                    // UI thread, where it can touch views and dialogs.
                    accountManager.getAuthToken(
                            account,
                            "oauth2:https://www.googleapis.com/auth/plus.login " +
                                    "https://www.googleapis.com/auth/plus.me " +
                                    "https://www.googleapis.com/auth/userinfo.email " +
                                    "https://www.googleapis.com/auth/userinfo.profile",
                            options,
                            getActivity(),
                            new AuthCallback(), new Handler());
                }
            });
            builder.show();
        } else if (viewId == R.id.btn_close) {
            // Closing finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    }

    /**
     * Receives the finished token request. Because the future is already complete, getResult does
     * not block here, and it throws the same exception types that the catch blocks handle.
     */
    private class AuthCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Intent intent = (Intent) result.getResult().get(
                        AccountManager.KEY_INTENT);
                // When the result carries an intent, that intent is started for a result and no
                // profile request is sent; the progress dialog is left showing.
                if (intent != null) {
                    startActivityForResult(intent, 18);
                } else {
                    // Reads the result again to take the token from it. The profile is then
                    // fetched by a GET that carries the token as a query parameter, and the
                    // request goes onto the shared Volley queue, which calls googleApiListener or
                    // googleApiErrorListener.
                    Bundle bundle = result.getResult();
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    final String url = "https://www.googleapis.com/userinfo/v2/me?access_token=" + authToken;
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                            googleApiListener(), googleApiErrorListener());
                    RequestQueueHolder.getRequestQueue().add(jsonRequest);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            } catch (IOException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        }
    }

    /**
     * Handles the SDK login reply. The raw reply is cached under requestTag first. The dialog is
     * dismissed only while the activity is not finishing, because context is always cast to the
     * host Activity.
     */
    private Response.Listener<JSONObject> loginListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Success needs both status true and error_code 0: status true with error_code
                    // 5 goes to the error dialog. A missing key throws JSONException, which is
                    // only printed, so the user sees nothing further.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("LOGIN", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("LOGIN", "SUCCESS", "");

                        final ScoinSession session = ScoinSession.fromJson(response);
                        // A null session from fromJson ends the handler with the session unsaved
                        // and the activity still open.
                        if (session != null) {
                            deviceInfo.saveSession(session);
                            // The counter is raised before the modulo test below, so that test
                            // sees the count that includes this login.
                            deviceInfo.setLoginCount(deviceInfo.getLoginCount() + 1);
                            // Push registration starts on every successful login, before either
                            // branch below, and runs independently of them.
                            registerGcm(session.userName, session.userId);
                            // Every few logins, a type 0 account is checked for a linked phone number
                            if (deviceInfo.getLoginCount() % SdkConstants.LOGIN_INTERVAL == 0
                                    && session.accountType == 0) {
                                showProgressDialog("", false);
                                apiClient.getUserInfo(requestTag, deviceInfo.getAccessToken(),
                                        userInfoListener(session), userInfoErrorListener(session));
                            } else {
                                // The session is broadcast locally under the user key so that
                                // listeners in the same process receive it, and then the host
                                // activity is finished.
                                Intent intent = new Intent("com.scoin.login.success");
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("com.valraren.gamesdk.user", session);
                                intent.putExtras(bundle);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                if (context != null && !((Activity) context).isFinishing()) {
                                    ((Activity) context).finish();
                                }
                            }
                        }
                    } else {
                        // A rejected login must carry a message; without one, getString throws and
                        // no dialog appears.
                        String message = response.getString("message");
                        EventTracker.trackEvent("LOGIN", "ERROR", message);
                        AnalyticsTracker.trackEvent("LOGIN", "ERROR", message);

                        DialogHelper.showMessageDialog(context,
                                context.getResources().getString(R.string.title_login_err), message,
                                new DialogInterface.OnClickListener() {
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
        };
    }

    /**
     * Handles transport failures of the login call. It tracks the error text when there is one,
     * and the toast leaves the user on this screen so they can try again.
     */
    private Response.ErrorListener loginErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("LOGIN", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("LOGIN", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("LOGIN", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("LOGIN", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Replaces the container with AddPhoneFragment, passing SessionType.LOGIN and the session.
     * Adding to the back stack lets Back return to this fragment.
     */
    private void openNextScreen(ScoinSession session) {
        final Fragment fragment = new AddPhoneFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putSerializable("com.valraren.gamesdk.update_type", SessionType.LOGIN);
        args.putParcelable("com.valraren.gamesdk.user", session);
        fragment.setArguments(args);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Handles the Google profile reply. The dialog is dismissed before the SDK login call, so the
     * login request runs with no dialog showing.
     */
    private Response.Listener<JSONObject> googleApiListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                GoogleUserInfo userInfo = GoogleUserInfo.fromJson(response);
                // A profile that fromJson cannot parse stops the flow here, leaving the user at
                // the login button.
                if (userInfo != null) {
                    apiClient.loginGoogle(requestTag, userInfo.id, userInfo.email, userInfo.name,
                            userInfo.picture, loginListener(), loginErrorListener());
                    EventTracker.trackEvent("LOGIN_GG", "START", "");
                }
            }
        };
    }

    /**
     * Profile request failures are only tracked; no toast or dialog is shown to the user.
     */
    private Response.ErrorListener googleApiErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("LOGIN_GG_API", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Handles the phone check. It caches the reply, then either completes the login or sends the
     * user to add a phone number.
     */
    private Response.Listener<JSONObject> userInfoListener(final ScoinSession session) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                EventTracker.trackEvent("GET_USERINFO", "SUCCESS", "LOGIN");
                AnalyticsTracker.trackEvent("GET_USERINFO", "SUCCESS", "LOGIN");

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        // A phone counts only when the key is present and its text is neither
                        // "null" nor empty. A JSON null mobile reads back as "null" through
                        // getString, so {"mobile": null} opens AddPhoneFragment.
                        boolean hasPhone = data.has("mobile")
                                && !"null".equals(data.getString("mobile"))
                                && !TextUtils.isEmpty(data.getString("mobile"));
                        if (hasPhone) {
                            finishLogin(session);
                        } else {
                            openNextScreen(session);
                        }
                    } else {
                        // A refused check still ends the login, as a failed connection does.
                        finishLogin(session);
                    }
                } catch (JSONException e) {
                    // A reply that does not parse is only printed: neither finishLogin nor
                    // openNextScreen runs.
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles transport failures of the phone check by still completing the login, so an
     * unreachable user-info service never blocks sign-in.
     */
    private Response.ErrorListener userInfoErrorListener(final ScoinSession session) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_USERINFO", "CONNECTION_ERROR", "");
                }

                finishLogin(session);
            }
        };
    }


    /**
     * Registers for push only when Play Services are present and no registration is stored for the
     * current app version.
     */
    private void registerGcm(final String userName, final String userId) {
        if (AssetReader.checkPlayServices(context)) {
            gcmClient = GoogleCloudMessaging.getInstance(context);
            if (TextUtils.isEmpty(getRegistrationId(context))) {
                registerInBackground(userName, userId);
            }
        } else {
            Log.i(requestTag, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns the stored registration id, or "" when none is stored or when it was saved under
     * another app version. For example, an id saved under version 3 while the app is now version 4
     * yields "", which forces a new registration. The lookup also overwrites the registrationId
     * field as a side effect.
     */
    private String getRegistrationId(Context context) {
        registrationId = deviceInfo.getRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(requestTag, "Registration not found.");
            return "";
        }
        int currentVersion = AssetReader.getAppVersion(context);
        int registeredVersion = deviceInfo.getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(requestTag, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * The register call blocks, so it runs in an AsyncTask off the main thread. The id is sent to
     * the SDK server before it is stored locally. An IOException skips both steps, which leaves
     * deviceInfo empty so the next login tries again.
     */
    private void registerInBackground(final String userName, final String userId) {
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                String msg;
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = gcmClient.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId;
                    sendRegistration(registrationId, userName, userId);
                    storeRegistrationId(context, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute();

    }

    /**
     * The server's answer to this request is only tracked, through the two listeners below.
     */
    private void sendRegistration(final String regId, final String userName,
                                  final String userId) {
        apiClient.registerDevice(regId, userName, userId, gcmRegisterListener(), gcmRegisterErrorListener());
    }

    /**
     * Only error_code is read here: 0 counts as success and any other value as an error. A missing
     * key is only printed.
     */
    private Response.Listener<JSONObject> gcmRegisterListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                try {
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 0) {
                        EventTracker.trackEvent("REGISTER_GCM", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("REGISTER_GCM", "SUCCESS", "");
                    } else {
                        EventTracker.trackEvent("REGISTER_GCM", "ERROR", "");
                        AnalyticsTracker.trackEvent("REGISTER_GCM", "ERROR", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener gcmRegisterErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("REGISTER_GCM", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("REGISTER_GCM", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("REGISTER_GCM", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("REGISTER_GCM", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Storing the app version next to the id is what lets getRegistrationId notice an app upgrade
     * and return "".
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = AssetReader.getAppVersion(context);
        Log.i(requestTag, "Saving regId on app version " + appVersion);
        deviceInfo.setAppVersion(appVersion);
        deviceInfo.setRegistrationId(regId);
    }
}
