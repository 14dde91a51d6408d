/*
 * Screen that removes a Facebook, Google or phone link from the user's account once the user
 * re-enters their ID or passport number. onCreateView reads the user and account type from the
 * arguments and adds one radio option per removable link. onClick checks the form, the chosen
 * option and the ID number, then starts a Facebook login, opens a Google account picker, or swaps
 * in a phone-based fragment. The Facebook path runs login result, Graph "me" request, then
 * apiClient.connectFacebook; the Google path runs AccountManager token, userinfo request, then
 * apiClient.connectGoogle with removeFlag true. The network and login callbacks share the
 * inherited progressDialog, and a successful unlink posts AccountChangedEvent and finishes the
 * hosting activity.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.RequestQueueHolder;
import com.valraren.gamesdk.models.AccountType;
import com.valraren.gamesdk.models.GoogleUserInfo;
import com.valraren.gamesdk.models.UserInfo;
import com.valraren.gamesdk.models.events.AccountChangedEvent;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.validation.FieldValidator;
import com.valraren.gamesdk.validation.FormValidator;
import com.valraren.gamesdk.validation.rules.IdNumberValidator;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinEditText;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveOpenIdFragment extends BaseFragment implements View.OnClickListener {

    private ScoinButton btnComplete;
    private ImageButton btnBack;
    private ImageButton btnClose;
    private ScoinEditText idInput;
    private ScoinTextView headerText;
    private RadioGroup choiceGroup;
    /**
     * The whole argument bundle, kept so the phone branches can pass the same user and account
     * type on to the next fragment.
     */
    private Bundle arguments;

    private UserInfo user;
    /**
     * Decides whether the Facebook or the Google option is offered; since each check compares
     * against one value, at most one of those two options can appear.
     */
    private AccountType accountType;
    private LoginButton loginButton;
    private FormValidator validators;
    /**
     * Set to the device id just before the Facebook login is started.
     */
    private String pendingId;
    private CallbackManager callbackManager;
    /**
     * Last Google token returned by AccountManager; each successful fetch overwrites it, and it is
     * appended to the userinfo URL.
     */
    private String authToken;
    private AccountManager accountManager;

    @Override
    protected void onSetup() {
        // Fetched once here so that both the onClick Google branch and the permission callback can
        // list accounts and request tokens.
        accountManager = AccountManager.get(context);
    }

    @Override
    protected void onReady() {
        // Only the ID field is validated, with the rules from IdNumberValidator. idInput must
        // already be bound by onCreateView when this runs, because the FieldValidator wraps that
        // view.
        validators = new FormValidator();

        FieldValidator pidValidator = new FieldValidator(idInput);
        pidValidator.addRule(new IdNumberValidator(context));
        validators.addField(pidValidator);

        // The same screen name goes to both trackers.
        EventTracker.trackScreen("REMOVE_ID_PASSPORT");
        AnalyticsTracker.trackScreen(this.getActivity(), "REMOVE_ID_PASSPORT");
    }

    /**
     * Inflates the layout, binds the views and builds the choice list from the arguments. Each
     * radio button gets a fixed resource id, so onClick can tell options apart through
     * getCheckedRadioButtonId. Buttons are added in the order phone, Facebook, Google.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_remove_openid_acc, container, false);
        btnComplete = (ScoinButton) rootView.findViewById(R.id.btn_complete);
        btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        headerText = (ScoinTextView) rootView.findViewById(R.id.tv_header);
        headerText.setText("Tài khoản kết nối");
        // The close button is hidden, so back is the only exit control wired up on this screen.
        btnClose.setVisibility(View.INVISIBLE);
        idInput = (ScoinEditText) rootView.findViewById(R.id.edt_new_id);
        choiceGroup = (RadioGroup) rootView.findViewById(R.id.rd_choice);
        // Must run before the radio block below, because user and accountType are read there.
        readArguments();
        // With no user in the arguments the group stays empty, so pressing complete after
        // validation always ends at the "choose an option" toast, because the checked id is -1.
        if (user != null) {
            // Phone is offered whenever a number exists, whatever the account type.
            if (!TextUtils.isEmpty(user.phone)) {
                // Init phone radio
                RadioButton phoneRd = new RadioButton(context);
                phoneRd.setText("Qua số điện thoại " + AssetReader.formatDisplayText(user.phone));
                phoneRd.setId(R.id.rd_phone);
                choiceGroup.addView(phoneRd);
            }

            // Example: accountType GOOGLE with both facebookAccount and googleAccount set shows
            // only the phone and Google options.
            if (accountType == AccountType.FACEBOOK && !TextUtils.isEmpty(user.facebookAccount)) {
                RadioButton fbRd = new RadioButton(context);
                fbRd.setText("Đăng nhập Facebook với email " + user.facebookAccount);
                fbRd.setId(R.id.rd_facebook);
                choiceGroup.addView(fbRd);
            }

            if (accountType == AccountType.GOOGLE && !TextUtils.isEmpty(user.googleAccount)) {
                RadioButton ggRd = new RadioButton(context);
                ggRd.setText("Đăng nhập Google với email " + user.googleAccount);
                ggRd.setId(R.id.rd_google);
                choiceGroup.addView(ggRd);
            }
        }

        // onClick triggers this button through performClick after its checks pass.
        // setFragment(this) makes the SDK start the login from this fragment, so the result comes
        // back through this fragment's onActivityResult.
        loginButton = (LoginButton) rootView.findViewById(R.id.login_button);
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.setFragment(this);
        // The manager must exist before registerCallback. onActivityResult also needs it to hand
        // the login result to the callback below.
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    public void onSuccess(LoginResult loginResult) {
                        // A successful login does not unlink anything by itself; it only starts
                        // the Graph request that feeds the server call.
                        handleLoginResult(loginResult);
                    }

                    private void handleLoginResult(LoginResult loginResult) {
                        // The access token from the login authorises the Graph "me" request. The
                        // JSON it returns supplies every value sent to connectFacebook.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                        try {
                                            // The Graph name fills two parameters. The true flag
                                            // matches the removeFlag that the Google path passes
                                            // to connectGoogle. If the Graph call failed,
                                            // jsonObject is null and optString throws, so control
                                            // lands in the catch below.
                                            apiClient.connectFacebook(requestTag, deviceInfo.getAccessToken(), jsonObject.optString("id"), jsonObject.optString("email"),
                                                    jsonObject.optString("name"), jsonObject.optString("name"),
                                                    jsonObject.optString("gender"), jsonObject.optString("token_for_business"),
                                                    true,
                                                    removeFacebookListener(), removeFacebookErrorListener());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // This three-part guard comes before every
                                            // progressDialog dismiss in this class. It requires
                                            // context to be the hosting Activity, and it only
                                            // dismisses a dialog that is still showing while the
                                            // activity is not finishing.
                                            if (progressDialog != null && !((Activity) context).isFinishing()
                                                    && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            // Any exception here gets the generic maintenance
                                            // message.
                                            ToastHelper.show(context, context.getString(R.string.maintain_error_message));
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Only the listed fields are returned by the Graph API, so a field read in
                        // onCompleted must also appear here.
                        parameters.putString("fields", "id,email,gender,name,token_for_business");
                        request.setParameters(parameters);

                        // The request runs off the caller, and onCompleted receives the result.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login only closes the dialog; the user sees no message.
                        if (progressDialog != null && !((Activity) context).isFinishing()
                                && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // A login error is handled the same way as a cancel: dialog closed, no
                        // toast.
                        if (progressDialog != null && !((Activity) context).isFinishing()
                                && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

        btnComplete.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook callback never fires, because the SDK delivers its
        // login result through the activity result. The Google consent screen started with request
        // code 18 also returns here and is only passed on.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void readArguments() {
        // With no arguments, user and accountType stay null.
        if (getArguments() != null) {
            arguments = getArguments();
            if (arguments.containsKey("com.valraren.gamesdk.user")) {
                user = (UserInfo) arguments.get("com.valraren.gamesdk.user");
            }
            if (arguments.containsKey("com.valraren.openid.acc.type")) {
                // Reads from the same bundle just stored in arguments.
                accountType = (AccountType) getArguments().get("com.valraren.openid.acc.type");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_complete) {
            // Validation runs first; when it fails nothing else happens here, and reporting is
            // left to FormValidator.
            if (validators.validate()) {
                // Get check option
                int checkedRadioButtonId = choiceGroup.getCheckedRadioButtonId();
                // -1 means no radio button is checked.
                if (checkedRadioButtonId == -1) {
                    Toast.makeText(context, "Bạn phải chọn một hình thức xác nhận", Toast.LENGTH_SHORT).show();
                } else {
                    // Check id passport
                    String idTemp = idInput.getText().toString();
                    // Exact string comparison that is null-safe. Example: "0123" against a stored
                    // "123" counts as a mismatch and shows the error toast.
                    if (TextUtils.equals(idTemp, user.idNumber)) {

                        if (checkedRadioButtonId == R.id.rd_facebook) {
                            // The dialog opened here is closed by the Facebook callbacks or the
                            // connectFacebook listeners.
                            showProgressDialog("", true);

                            pendingId = deviceInfo.getDeviceId();
                            // Starts the Facebook login as if the hidden flow's button were
                            // tapped; the registered callback handles the outcome.
                            loginButton.performClick();

                        } else if (checkedRadioButtonId == R.id.rd_google) {
                            // When this returns false, nothing more happens in this branch.
                            // onRequestPermissionsResult handles request code 108 and opens the
                            // same picker.
                            if (AssetReader.checkAccountsPermission(getActivity())) {
                                showProgressDialog("", true);

                                // accountNames is built from accounts, so the index "which" in the
                                // click below selects the matching Account.
                                final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
                                String[] accountNames = AssetReader.getAccountNames(accounts);

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.title_gg_dialog));
                                builder.setItems(accountNames, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Shows the dialog again and sets progressView as its
                                        // content before the token request starts.
                                        progressDialog.show();
                                        progressDialog.setContentView(progressView);

                                        final Bundle bundle = new Bundle();

                                        // The empty options bundle and the activity go to
                                        // AccountManager. GoogleAuthCallback(true) selects remove
                                        // mode. new Handler() binds the callback to the current
                                        // thread's looper, which is the UI thread here because
                                        // this runs from a dialog click.
                                        accountManager.getAuthToken(accounts[which],
                                                "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                                bundle, (Activity) context, new GoogleAuthCallback(true),
                                                new Handler());
                                    }
                                });
                                builder.show();
                            }
                        } else if (checkedRadioButtonId == R.id.rd_phone) {
                            // Check is vn or not
                            if (user.isForeigner) {
                                // The tag lookup stops a double tap from stacking a second copy of
                                // the fragment.
                                if (getFragmentManager().findFragmentByTag("remove_acc_phone_foreigner") == null) {
                                    Fragment removeAccFrag = new RemoveAccountByPhoneFragment();
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    // Foreign users get a different follow-up fragment, with the
                                    // same argument bundle.
                                    removeAccFrag.setArguments(arguments);
                                    transaction.replace(R.id.container, removeAccFrag, "remove_acc_phone_foreigner");
                                    // Added to the back stack so that back returns to this screen.
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            } else {
                                if (getFragmentManager().findFragmentByTag("remove_acc_phone_native") == null) {
                                    Fragment removePhoneFrag = new RemoveOpenIdByPhoneFragment();
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.container, removePhoneFrag, "remove_acc_phone_native");
                                    transaction.addToBackStack(null);
                                    // Setting arguments after replace still takes effect, because
                                    // nothing is applied until commit.
                                    removePhoneFrag.setArguments(arguments);
                                    transaction.commit();
                                }
                            }
                        }
                    } else {
                        // The choice is kept, so the user can correct the number and press
                        // complete again.
                        Toast.makeText(context, "Số chứng minh thư/ Hộ chiếu hiện tại không chính xác",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (viewId == R.id.btn_back) {
            // Back closes the whole hosting activity, not just this fragment.
            getActivity().finish();
        }
    }

    /**
     * Listener for the connectFacebook response. Success needs both status true and error_code 0.
     */
    private Response.Listener<JSONObject> removeFacebookListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The raw response is cached under requestTag before status is checked, so a
                // failed unlink also replaces the cached value.
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // getBoolean and getInt throw when a key is missing. The catch then only
                    // prints, so the logout and every toast below are skipped. Example: a response
                    // with no error_code.
                    boolean success = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    String message = response.optString("message");

                    // The SDK session is logged out after each parsed response, success or not.
                    LoginManager.getInstance().logOut();

                    // Example: status true with error_code 3 goes to the error branch and shows
                    // the server message. optString gives an empty string when message is absent.
                    if (success && errorCode == 0) {
                        EventTracker.trackEvent("REMOVE_FB", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("REMOVE_FB", "SUCCESS", "");
                        Toast.makeText(context, "Hủy kết nối Facebook thành công", Toast.LENGTH_LONG).show();
                        // The event is posted before finish, so subscribers learn of the change
                        // while the activity is still closing.
                        EventBus.getDefault().post(new AccountChangedEvent(""));
                        ((Activity) context).finish();
                    } else {
                        EventTracker.trackEvent("REMOVE_FB", "ERROR", message);
                        AnalyticsTracker.trackEvent("REMOVE_FB", "ERROR", message);
                        ToastHelper.show(context, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles Volley-level failures, where no server JSON arrived.
     */
    private Response.ErrorListener removeFacebookErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs out first, so a failed request also ends the Facebook session.
                LoginManager.getInstance().logOut();
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    // Recorded under the CONNECT_FB category even though this screen removes the
                    // link. An absent or empty message is logged as an empty string.
                    EventTracker.trackEvent("CONNECT_FB", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("CONNECT_FB", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("CONNECT_FB", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("CONNECT_FB", "CONNECTION_ERROR", "");
                }
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * This callback receives the AccountManager token result and either launches the
     * authenticator's intent or fetches Google profile data with the token. Auth exceptions are
     * printed and close the progress dialog.
     */
    private class GoogleAuthCallback implements AccountManagerCallback<Bundle> {

        /**
         * Passed unchanged to connectGoogleListener and from there to the server call.
         */
        private Boolean removeFlag;

        private GoogleAuthCallback(Boolean removeFlag) {
            this.removeFlag = removeFlag;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // The callback is invoked once the result is ready, so getResult returns without
                // waiting on the UI thread.
                Bundle result = future.getResult();
                Intent launch = (Intent) result.get(AccountManager.KEY_INTENT);

                if (launch != null) {
                    // AccountManager returned an intent instead of a token, so the user must act
                    // first. Request code 18 comes back through onActivityResult, and no token
                    // request follows from this callback.
                    startActivityForResult(launch, 18);
                } else {
                    // A second getResult returns the same result bundle read above.
                    Bundle extras = future.getResult();
                    authToken = extras.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is sent as a query parameter on a GET with no body.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                            "https://www.googleapis.com/userinfo/v2/me?access_token=" + authToken, null, connectGoogleListener(removeFlag),
                            googleLoginErrorListener());

                    // Goes on the shared queue held by RequestQueueHolder.
                    RequestQueueHolder.getRequestQueue().add(request);
                }
            } catch (OperationCanceledException e) {
                // All three failures are handled alike: print the stack trace and close the
                // dialog, with no message to the user.
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * removeFlag is passed through unchanged to the link update and its response listener.
     */
    private Response.Listener<JSONObject> connectGoogleListener(final Boolean removeFlag) {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed as soon as profile data arrives. connectGoogle then runs
                // with no progress shown.
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // This local user shadows the fragment's user field and holds the Google profile.
                GoogleUserInfo user = GoogleUserInfo.fromJson(response);

                // START is recorded under CONNECT_GG before the null check, in remove mode as
                // well.
                EventTracker.trackEvent("CONNECT_GG", "START", "");
                AnalyticsTracker.trackEvent("CONNECT_GG", "START", "");

                // If fromJson returns null, no server call is made and no message is shown.
                if (user != null) {
                    apiClient.connectGoogle(requestTag, deviceInfo.getAccessToken(), user.id, user.email, user.displayName, user.name, removeFlag,
                            googleAccountListener(user.email, removeFlag), googleAccountErrorListener());
                }
            }
        };
    }

    /**
     * Listener for failures of the userinfo request. It closes the dialog and logs the error, but
     * shows no toast, unlike the other error listeners here.
     */
    private Response.ErrorListener googleLoginErrorListener() {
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
     * Listener for the connectGoogle response; the same status and error_code rule as the Facebook
     * listener decides success.
     */
    private Response.Listener<JSONObject> googleAccountListener(String email, final Boolean removeFlag) {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Caches the raw response under requestTag before the status is checked, as the
                // Facebook listener does.
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    // A missing status or error_code throws, and the catch only prints the stack
                    // trace.
                    boolean success = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");

                    if (success && errorCode == 0) {
                        // removeFlag false selects the connect messages and events, true the remove
                        // ones. Only the remove branch is reached from this fragment.
                        if (!removeFlag) {
                            EventTracker.trackEvent("CONNECT_GG", "SUCCESS", "");
                            Toast.makeText(context, "Kết nối tài khoản Google thành công",
                                    Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new AccountChangedEvent(""));
                            ((Activity) context).finish();
                        } else {
                            // In both success branches only EventTracker records the event;
                            // AnalyticsTracker is used only in the error branch.
                            EventTracker.trackEvent("REMOVE_GG", "SUCCESS", "");
                            Toast.makeText(context, "Hủy kết nối Google thành công", Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new AccountChangedEvent(""));
                            ((Activity) context).finish();
                        }
                    } else {
                        // getString throws if message is missing. The catch then skips the
                        // tracking and the toast.
                        String errorMsg = response.getString("message");
                        if (!removeFlag) {
                            EventTracker.trackEvent("CONNECT_GG", "ERROR", errorMsg);
                            AnalyticsTracker.trackEvent("CONNECT_GG", "ERROR", errorMsg);
                        } else {
                            EventTracker.trackEvent("REMOVE_GG", "ERROR", errorMsg);
                            AnalyticsTracker.trackEvent("REMOVE_GG", "ERROR", errorMsg);
                        }
                        ToastHelper.show(context, errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Listener for network failures of connectGoogle. Events go under CONNECT_GG whichever mode is
     * active, and the user gets the maintenance message.
     */
    private Response.ErrorListener googleAccountErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing()
                        && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("CONNECT_GG", "CONNECTION_ERROR", "");
                }
                // Same generic message as for Facebook network failures.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Continues the Google removal after the accounts permission prompt. Only request code 108 is
     * handled; other codes do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Account list permission request
            case 108:
                // An empty grantResults, as on a cancelled prompt, is treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // START for REMOVE_GG is recorded only here, not in onClick's Google branch.
                    EventTracker.trackEvent("REMOVE_GG", "START", "");
                    AnalyticsTracker.trackEvent("REMOVE_GG", "START", "");
                    // Same picker as in onClick, but no showProgressDialog call comes first; the
                    // dialog appears only once an account is picked.
                    final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
                    String[] accountNames = AssetReader.getAccountNames(accounts);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.title_gg_dialog));
                    builder.setItems(accountNames, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            progressDialog.setContentView(progressView);

                            final Bundle bundle = new Bundle();

                            accountManager.getAuthToken(accounts[which],
                                    "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                    bundle, (Activity) context, new GoogleAuthCallback(true),
                                    new Handler());
                        }
                    });
                    builder.show();
                } else {
                    // After a refusal the user is asked to grant the permission.
                    DialogHelper.showConfirmDialogWithTitle(context, "Thông báo",
                            "Xin vui lòng cấp quyền cho ứng dụng",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The positive button checks the permission again. If
                                            // the check still returns false, nothing visible
                                            // follows in this handler.
                                            if (AssetReader.checkAccountsPermission(getActivity())) {
                                                final Account[] accounts = AssetReader.getGoogleAccounts(accountManager);
                                                String[] accountNames = AssetReader.getAccountNames(accounts);

                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                builder.setTitle(context.getString(R.string.title_gg_dialog));
                                                builder.setItems(accountNames, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        progressDialog.show();
                                                        progressDialog.setContentView(progressView);

                                                        final Bundle bundle = new Bundle();

                                                        accountManager.getAuthToken(accounts[which],
                                                                "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                                                                bundle, (Activity) context, new GoogleAuthCallback(true),
                                                                new Handler());
                                                    }
                                                });
                                                builder.show();
                                            }
                                            break;
                                        // Every button other than the positive one closes the
                                        // dialog and explains that sign-in needs the permission.
                                        default:
                                            dialog.dismiss();
                                            Toast.makeText(context,
                                                    "Không thể đăng nhập khi không được cấp quyền",
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                }
                            });
                }
                // After case 108 the switch ends; there is no default case.
                break;
        }
    }

}
