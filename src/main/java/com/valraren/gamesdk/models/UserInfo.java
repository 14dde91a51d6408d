/*
 * Builds the account view from the getUserInfo answer; being Serializable, the whole object can be
 * put in an Intent or Bundle.
 */
package com.valraren.gamesdk.models;

import org.json.JSONObject;

import java.io.Serializable;

/** The account as the server's getUserInfo answer gives it in "data". */
public class UserInfo implements Serializable {

    public String username;
    public String phone;
    public String email;
    public String idNumber;
    public String openId;
    public String facebookAccount;
    public String googleAccount;
    public boolean isLocked;
    public boolean isForeigner;
    public boolean isOpenIdOnly;

    public static UserInfo fromJson(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        // No "data" object means no account and null is returned, so callers must check for null.
        if (data == null) {
            return null;
        }
        UserInfo user = new UserInfo();
        user.username = data.optString("username");
        // The server's key is mobile, stored here as phone.
        user.phone = data.optString("mobile");
        user.email = data.optString("email");
        user.idNumber = data.optString("id_number");
        user.openId = data.optString("open_id");
        user.facebookAccount = data.optString("facebook");
        user.googleAccount = data.optString("google");
        // A missing flag reads as false, just as a missing text field reads as an empty string,
        // never null.
        user.isLocked = data.optBoolean("is_locked");
        user.isForeigner = data.optBoolean("is_foreigner");
        user.isOpenIdOnly = data.optBoolean("is_openid_only");
        return user;
    }
}
