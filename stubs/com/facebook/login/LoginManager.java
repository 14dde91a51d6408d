// Stand-in for the Facebook SDK's LoginManager, which is not served here. Its login dialog signs
// nobody in (the login is cancelled) unless a test has called signInNextAs(user): then the next
// login signs that Facebook user in with a new access token, which GraphRequest's "me" request
// answers for. The dialog's answer comes back, as Facebook's activity would send it, to the
// fragment's onActivityResult, which hands it to its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginManager {

    static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    /** The Facebook users by the access tokens given to them. */
    private static final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private static JSONObject nextUser;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The person signs in to Facebook as this user (id, email, name, gender, token_for_business...) at the next login. */
    public static void signInNextAs(JSONObject user) {
        nextUser = user;
    }

    /** The Facebook user an access token was given to, or null. */
    public static JSONObject userOf(String token) {
        return token == null ? null : users.get(token);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"))));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /** Shows the login dialog; its answer goes to the fragment's onActivityResult. */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        // The permissions argument is ignored, unlike the SDK, which asks the person to grant
        // those read permissions.
        final JSONObject user = nextUser;
        nextUser = null;
        final Intent data = new Intent();
        if (user != null) {
            String token = UUID.randomUUID().toString();
            users.put(token, user);
            data.putExtra("access_token", token);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CODE, user != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
    }

    /**
     * Does nothing here, unlike the SDK's logOut, which clears the current access token and
     * profile.
     */
    public void logOut() {
    }
}
