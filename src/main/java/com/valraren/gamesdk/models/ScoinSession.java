/*
 * Builds a session from the server's login answer with fromJson, hands it to the game as JSON
 * through toString, and moves it between components as a Parcelable.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** A logged-in session as the server's login answer gives it in "data". */
public class ScoinSession implements Parcelable {

    public String accessToken;
    public String userId;
    public String userName;
    public int accountType;

    public static ScoinSession fromJson(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        // Without a "data" object, or without access_token in it, the answer counts as no session
        // and null is returned; the other keys may be missing, leaving empty strings and an
        // account type of 0.
        if (data == null || !data.has("access_token")) {
            return null;
        }
        ScoinSession session = new ScoinSession();
        session.accessToken = data.optString("access_token");
        session.userId = data.optString("user_id");
        session.userName = data.optString("user_name");
        session.accountType = data.optInt("account_type");
        return session;
    }

    /** The session as JSON, the form the game receives. */
    @Override
    public String toString() {
        try {
            // org.json leaves out a key whose value is null, so a session whose userName came back
            // null from a Parcel is written without user_name; one straight from fromJson has all
            // four keys.
            return new JSONObject().put("access_token", accessToken).put("user_id", userId)
                    .put("user_name", userName).put("account_type", accountType).toString();
        } catch (JSONException e) {
            // Wrapped unchecked so toString keeps Object's signature with no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Three strings then the int; createFromParcel reads them back in exactly this order.
        out.writeString(accessToken);
        out.writeString(userId);
        out.writeString(userName);
        out.writeInt(accountType);
    }

    public static final Creator<ScoinSession> CREATOR = new Creator<ScoinSession>() {
        @Override
        public ScoinSession createFromParcel(Parcel in) {
            ScoinSession session = new ScoinSession();
            session.accessToken = in.readString();
            session.userId = in.readString();
            session.userName = in.readString();
            session.accountType = in.readInt();
            return session;
        }

        @Override
        public ScoinSession[] newArray(int size) {
            return new ScoinSession[size];
        }
    };
}
