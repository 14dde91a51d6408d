/*
 * Builds a GoogleUserInfo from a userinfo JSON answer, or gives null when there is no account id.
 */
package com.valraren.gamesdk.models;

import org.json.JSONObject;

/** A Google account as Google's userinfo endpoint answers it: displayName is the full name, name the given name. */
public class GoogleUserInfo {

    public String id;
    public String email;
    public String displayName;
    public String name;
    public String picture;

    public static GoogleUserInfo fromJson(JSONObject json) {
        // Without "id" the answer doesn't count as a user, so callers must handle null.
        if (json == null || !json.has("id")) {
            return null;
        }
        GoogleUserInfo user = new GoogleUserInfo();
        user.id = json.optString("id");
        user.email = json.optString("email");
        user.displayName = json.optString("name");
        // Falls back to the full name. For example, {"id":"1","name":"An Tran"} gives "An Tran"
        // for both fields.
        user.name = json.optString("given_name", user.displayName);
        user.picture = json.optString("picture");
        return user;
    }
}
