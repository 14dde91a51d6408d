/*
 * Reads the login method names, in array order, and the server URL out of the SDK's JSON settings;
 * only fromJson fills the fields.
 */
package com.valraren.gamesdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The SDK settings of assets/config.sdk: the login methods and the account server. */
public class LoginConfig {

    private final List<String> loginMethods = new ArrayList<String>();
    private String apiUrl;

    public static LoginConfig fromJson(JSONObject json) throws JSONException {
        LoginConfig config = new LoginConfig();
        // A missing key or a wrong type throws JSONException, so no partly filled config is
        // returned.
        JSONArray methods = json.getJSONArray("login_methods");
        for (int i = 0; i < methods.length(); i++) {
            config.loginMethods.add(methods.getString(i));
        }
        config.apiUrl = json.getString("api_url");
        return config;
    }

    public List<String> getLoginMethods() {
        return loginMethods;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
