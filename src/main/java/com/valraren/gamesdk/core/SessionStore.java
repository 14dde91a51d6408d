/*
 * Persists the logged-in session and per-install values in one private SharedPreferences file,
 * each under its own string key. Every setter writes with apply(), so the disk write is
 * asynchronous but later reads see the value at once. String getters fall back to an empty string
 * when a key is absent, with two exceptions: getDeviceId creates its value, and getAppVersion
 * defaults to Integer.MIN_VALUE.
 */
package com.valraren.gamesdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.valraren.gamesdk.models.ScoinSession;

import java.util.UUID;

/** The saved session and device data, kept in SharedPreferences. */
public class SessionStore {

    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        preferences = context.getSharedPreferences("com.valraren.gamesdk.session", Context.MODE_PRIVATE);
    }

    public void saveSession(ScoinSession session) {
        // The three fields go through one editor and one apply, so they are stored together; a
        // null field removes its key, and its getter then returns the empty string.
        preferences.edit().putString("access_token", session.accessToken).putString("user_id", session.userId)
                .putString("user_name", session.userName).apply();
    }

    public String getAccessToken() {
        return preferences.getString("access_token", "");
    }

    public String getUserId() {
        return preferences.getString("user_id", "");
    }

    public String getAccountName() {
        return preferences.getString("user_name", "");
    }

    /** A random id made on first use and kept for this install. */
    public String getDeviceId() {
        // The default is null rather than empty, so only a never-stored id triggers generation;
        // once saved, the same UUID comes back for as long as this data is kept.
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public int getLoginCount() {
        return preferences.getInt("login_count", 0);
    }

    public void setLoginCount(int count) {
        preferences.edit().putInt("login_count", count).apply();
    }

    public boolean isPhoneUpdated() {
        // True once any non-empty phone has been saved; setPhone with an empty string or null
        // turns it back to false.
        return preferences.getString("phone", "").length() > 0;
    }

    public void setPhone(String phone) {
        preferences.edit().putString("phone", phone).apply();
    }

    public void setEmail(String email) {
        preferences.edit().putString("email", email).apply();
    }

    public void setLinkedAccount(String account) {
        preferences.edit().putString("linked_account", account).apply();
    }

    public void setAvatarUrl(String url) {
        preferences.edit().putString("avatar_url", url).apply();
    }

    public String getTempEmail() {
        return preferences.getString("email", "");
    }

    public String getConnectedEmail() {
        return preferences.getString("linked_account", "");
    }

    public String getClientId() {
        return preferences.getString("client_id", "");
    }

    public String getAdvertisingId() {
        return preferences.getString("advertising_id", "");
    }

    public void setAdvertisingId(String advertisingId) {
        preferences.edit().putString("advertising_id", advertisingId).apply();
    }

    public String getRegistrationId() {
        return preferences.getString("registration_id", "");
    }

    public void setRegistrationId(String registrationId) {
        preferences.edit().putString("registration_id", registrationId).apply();
    }

    public int getAppVersion() {
        // Integer.MIN_VALUE marks that no version was ever stored, so any real version number
        // compares as different.
        return preferences.getInt("app_version", Integer.MIN_VALUE);
    }

    public void setAppVersion(int version) {
        preferences.edit().putInt("app_version", version).apply();
    }
}
