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

    public void getTransactionHistory(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getTransactionHistory", listener, errorListener, "access_token", accessToken);
    }

    public void getDeviceHistory(String tag, String deviceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getDeviceHistory", listener, errorListener, "device_id", deviceId);
    }

    public void getNotifications(String tag, String deviceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getNotifications", listener, errorListener, "device_id", deviceId);
    }

    public void updateNotification(String tag, String deviceId, int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "updateNotification", listener, errorListener, "device_id", deviceId, "id", id);
    }

    public void checkScoinUpdate(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(null, "checkScoinUpdate", listener, errorListener);
    }
}
