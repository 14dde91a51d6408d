package com.valraren.gamesdk.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.utils.RequestQueueHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server: each endpoint is a POST of a JSON object to the base URL of config.sdk plus
 * the endpoint name; the answer is {status, error_code, message, data}.
 */
public class AccountApi {

    private final String baseUrl;

    public AccountApi(Context context) {
        RequestQueueHolder.init(context);
        try {
            baseUrl = LoginConfig.fromJson(new JSONObject(AssetReader.readFile(context.getPackageName(), "config.sdk"))).getApiUrl();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the named endpoint its parameters, given as name, value pairs. */
    private void post(String tag, String endpoint, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener, Object... params) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < params.length; i += 2) {
                body.put((String) params[i], params[i + 1] == null ? JSONObject.NULL : params[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, baseUrl + endpoint, body, listener, errorListener);
        request.setTag(tag);
        RequestQueueHolder.getRequestQueue().add(request);
    }

    public void cancelRequests(String tag) {
        RequestQueueHolder.getRequestQueue().cancelAll(tag);
    }

    public void getUserInfo(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getUserInfo", listener, errorListener, "access_token", accessToken);
    }

    public void login(String tag, String username, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "login", listener, errorListener, "username", username, "password", password);
    }

    public void requestOtp(String tag, String deviceId, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "requestOtp", listener, errorListener, "device_id", deviceId, "phone", phone);
    }

    public void requestMissedCall(String tag, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "requestMissedCall", listener, errorListener, "phone", phone);
    }

    public void addId(String tag, String accessToken, String idNumber, String currentIdNumber, String email, String phone,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "addId", listener, errorListener, "access_token", accessToken, "id_number", idNumber,
                "current_id_number", currentIdNumber, "email", email, "phone", phone);
    }

    public void updateIdPassport(String tag, String accessToken, String idNumber, String currentIdNumber, String email, String phone,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "updateIdPassport", listener, errorListener, "access_token", accessToken, "id_number", idNumber,
                "current_id_number", currentIdNumber, "email", email, "phone", phone);
    }

    public void updatePassword(String tag, String accessToken, String oldPassword, String newPassword,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "updatePassword", listener, errorListener, "access_token", accessToken, "old_password", oldPassword,
                "new_password", newPassword);
    }

    public void lockAccount(String tag, String accessToken, String otp, String action, String keyMatch,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "lockAccount", listener, errorListener, "access_token", accessToken, "otp", otp, "action", action,
                "keymatch", keyMatch);
    }

    /** Sends an SMS code to the account's own phone, to confirm a lock or unlock. */
    public void requestLockOtp(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "requestLockOtp", listener, errorListener, "access_token", accessToken);
    }

    /** The web login page of the account server. */
    public String getLoginUrl() {
        return baseUrl + "web/login";
    }

    /** Whether the web login has reached the page whose body is the login answer. */
    public boolean isLoginSuccessUrl(String url) {
        return url.startsWith(baseUrl + "web/login/success");
    }

    public void loginGoogle(String tag, String id, String email, String name, String picture,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "loginGoogle", listener, errorListener, "google_id", id, "email", email, "name", name, "picture", picture);
    }

    /** Tells the server the GCM registration id that reaches this user on this device. */
    public void registerDevice(String registrationId, String userName, String userId,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(null, "registerDevice", listener, errorListener, "registration_id", registrationId, "user_name", userName, "user_id", userId);
    }

    public void addPhoneNumber(String tag, String accessToken, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "addPhoneNumber", listener, errorListener, "access_token", accessToken, "otp", otp);
    }

    public void verifyMissedCall(String tag, String accessToken, String phone, String keyMatch, String otp,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "verifyMissedCall", listener, errorListener, "access_token", accessToken, "phone", phone, "keymatch", keyMatch, "otp", otp);
    }

    /** keyMatch is the missed call's, or null when the code came by SMS. */
    public void updatePhone(String tag, String deviceId, String currentPhone, String idNumber, String otp, String keyMatch, String phone,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "updatePhone", listener, errorListener, "device_id", deviceId, "current_phone", currentPhone,
                "id_number", idNumber, "otp", otp, "keymatch", keyMatch, "phone", phone);
    }
}
