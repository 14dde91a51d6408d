/*
 * Wraps every call to the account server. The constructor reads the API base URL from the
 * config.sdk asset and the device id from SessionStore, and sets up the shared Volley queue. Each
 * public method packs its arguments as name, value pairs for post, which builds the JSON body and
 * queues the request under a tag. Callers cancel their pending requests by the same tag through
 * cancelRequests, and answers arrive on the listeners they pass. The URL helpers build page and
 * avatar addresses from the same base.
 */
package com.valraren.gamesdk.core;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valraren.gamesdk.callback.TransactionStatusCallback;
import com.valraren.gamesdk.models.ScoinTransResult;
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
    private final String deviceId;

    public AccountApi(Context context) {
        // Sets up the shared queue before any request can be posted; post reaches it through
        // RequestQueueHolder.
        RequestQueueHolder.init(context);
        // The device id is read once here and used only by login; the methods that take deviceId
        // as a parameter send the caller's value instead.
        deviceId = new SessionStore(context).getDeviceId();
        try {
            // A config.sdk that is not valid JSON stops construction with IllegalStateException,
            // so no AccountApi exists without a base URL. Endpoint names are appended to the URL
            // directly, so it must end with the path separator.
            baseUrl = LoginConfig.fromJson(new JSONObject(AssetReader.readFile(context.getPackageName(), "config.sdk"))).getApiUrl();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the named endpoint its parameters, given as name, value pairs. */
    private void post(String tag, String endpoint, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener, Object... params) {
        // Parameters alternate name, then value: ("phone", "0900", "otp", null) gives the body
        // {"phone":"0900","otp":null}.
        JSONObject body = new JSONObject();
        try {
            // An odd number of params makes params[i + 1] throw ArrayIndexOutOfBoundsException,
            // and a name that is not a String throws ClassCastException.
            for (int i = 0; i < params.length; i += 2) {
                // Null values become JSONObject.NULL, because JSONObject.put removes the key when
                // given a plain null; this way every named field stays in the body as JSON null.
                body.put((String) params[i], params[i + 1] == null ? JSONObject.NULL : params[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException here comes from a value JSONObject refuses, such as a NaN double,
            // and surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, baseUrl + endpoint, body, listener, errorListener);
        // A null tag, as registerDevice and checkScoinUpdate pass, leaves the request untagged, so
        // no cancelRequests call matches it.
        request.setTag(tag);
        RequestQueueHolder.getRequestQueue().add(request);
    }

    public void cancelRequests(String tag) {
        // Cancels every queued or running request posted with this tag; Volley then delivers no
        // answer to their listeners.
        RequestQueueHolder.getRequestQueue().cancelAll(tag);
    }

    public void getUserInfo(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The access token from a login identifies the user here, as in every other method that
        // sends access_token.
        post(tag, "getUserInfo", listener, errorListener, "access_token", accessToken);
    }

    public void login(String tag, String username, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Along with the credentials, sends the device id read at construction and Build.MODEL as
        // device_name.
        post(tag, "login", listener, errorListener, "username", username, "password", password, "device_id", deviceId,
                "device_name", Build.MODEL);
    }

    public void requestOtp(String tag, String deviceId, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sends the caller's deviceId, not the one stored in this object.
        post(tag, "requestOtp", listener, errorListener, "device_id", deviceId, "phone", phone);
    }

    public void requestMissedCall(String tag, String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "requestMissedCall", listener, errorListener, "phone", phone);
    }

    public void addId(String tag, String accessToken, String idNumber, String currentIdNumber, String email, String phone,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sends the same fields as updateIdPassport; only the endpoint differs.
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
        // The otp is the code that requestLockOtp sent; action and keyMatch are passed through as
        // given.
        post(tag, "lockAccount", listener, errorListener, "access_token", accessToken, "otp", otp, "action", action,
                "keymatch", keyMatch);
    }

    /** Sends an SMS code to the account's own phone, to confirm a lock or unlock. */
    public void requestLockOtp(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "requestLockOtp", listener, errorListener, "access_token", accessToken);
    }

    /** The web login page of the account server. */
    public String getLoginUrl() {
        // Built from the same base as the endpoints, so a base ending in api/ gives api/web/login.
        return baseUrl + "web/login";
    }

    /** Whether the web login has reached the page whose body is the login answer. */
    public boolean isLoginSuccessUrl(String url) {
        // A prefix test, so the success page matches whatever query string or path follows it; url
        // must not be null.
        return url.startsWith(baseUrl + "web/login/success");
    }

    public void loginGoogle(String tag, String id, String email, String name, String picture,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Logs in with the Google account's data alone, with no access token or device id.
        post(tag, "loginGoogle", listener, errorListener, "google_id", id, "email", email, "name", name, "picture", picture);
    }

    /** Tells the server the GCM registration id that reaches this user on this device. */
    public void registerDevice(String registrationId, String userName, String userId,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Posted with no tag, so no cancelRequests call stops it.
        post(null, "registerDevice", listener, errorListener, "registration_id", registrationId, "user_name", userName, "user_id", userId);
    }

    public void addPhoneNumber(String tag, String accessToken, String otp, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Only the token and the code are sent; the phone is not a field of this request.
        post(tag, "addPhoneNumber", listener, errorListener, "access_token", accessToken, "otp", otp);
    }

    public void verifyMissedCall(String tag, String accessToken, String phone, String keyMatch, String otp,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "verifyMissedCall", listener, errorListener, "access_token", accessToken, "phone", phone, "keymatch", keyMatch, "otp", otp);
    }

    /** keyMatch is the missed call's, or null when the code came by SMS. */
    public void updatePhone(String tag, String deviceId, String currentPhone, String idNumber, String otp, String keyMatch, String phone,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Identifies the account by its current phone and ID number instead of an access token,
        // using the caller's device id.
        post(tag, "updatePhone", listener, errorListener, "device_id", deviceId, "current_phone", currentPhone,
                "id_number", idNumber, "otp", otp, "keymatch", keyMatch, "phone", phone);
    }

    public void getCardList(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getCardList", listener, errorListener, "access_token", accessToken);
    }

    public void payByCard(String tag, String accessToken, String partnerInfo, String cardType, String serial, String code,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The card's serial and code are sent as the strings given, next to partner_info and the
        // card type.
        post(tag, "payByCard", listener, errorListener, "access_token", accessToken, "partner_info", partnerInfo, "card_type", cardType, "serial", serial, "code", code);
    }

    public void getTopupPolicy(String tag, String type, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Needs no token; the policy is chosen by type alone.
        post(tag, "getTopupPolicy", listener, errorListener, "type", type);
    }

    public void logFacebookEvent(String clientId, String userId, String advertisingId, String eventName, String value,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uses its endpoint name as the tag, so cancelRequests("logFacebookEvent") stops all
        // pending event logs at once.
        post("logFacebookEvent", "logFacebookEvent", listener, errorListener, "client_id", clientId, "user_id", userId, "advertising_id", advertisingId, "event_name", eventName, "value", value);
    }

    public void getSmsSyntax(String tag, String accessToken, String partnerInfo, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getSmsSyntax", listener, errorListener, "access_token", accessToken, "partner_info", partnerInfo);
    }

    /** Asks whether the SMS of the option with this code has been paid; the callback gets the answer. */
    public void checkSmsStatus(String code, String accessToken, String partnerInfo, final TransactionStatusCallback callback) {
        // The tag is fixed to the endpoint name. Any answer from the server, whatever its status
        // field, goes through ScoinTransResult.deserialize to onTransactionSuccess; only a network
        // or HTTP failure reaches onTransactionError.
        post("checkSmsStatus", "checkSmsStatus", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onTransactionSuccess(ScoinTransResult.deserialize(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage can be null for a Volley error; String.valueOf turns that into the
                // text null, so the callback never receives null.
                callback.onTransactionError(String.valueOf(error.getMessage()));
            }
        }, "code", code, "access_token", accessToken, "partner_info", partnerInfo);
    }

    public void getUserBalance(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getUserBalance", listener, errorListener, "access_token", accessToken);
    }

    public void payWithScoin(String tag, String accessToken, String partnerInfo, String amount, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        // The amount is sent as the string given, not as a JSON number.
        post(tag, "payWithScoin", listener, errorListener, "access_token", accessToken, "partner_info", partnerInfo, "amount", amount);
    }

    public void logInAppPurchase(String tag, String accessToken, String partnerInfo, String price, String orderId, String description,
                                 String receipt, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Reports a finished in-app purchase, with its price, order id, description and receipt,
        // together with partner_info and the user's token.
        post(tag, "logInAppPurchase", listener, errorListener, "access_token", accessToken, "partner_info", partnerInfo, "price", price,
                "order_id", orderId, "description", description, "receipt", receipt);
    }

    public void getIssues(String tag, String userId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Keyed by the user id, not by an access token.
        post(tag, "getIssues", listener, errorListener, "user_id", userId);
    }

    public void submitIssue(String tag, String type, String userId, String serverId, String accessToken, String title, String content, String image, String platform, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Every argument is sent as given; a null image or title goes as JSON null instead of
        // being left out.
        post(tag, "submitIssue", listener, errorListener, "type", type, "user_id", userId, "server_id", serverId, "access_token", accessToken, "title", title, "content", content, "image", image, "platform", platform);
    }

    public void getConversation(String tag, int issueId, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // issueId goes into the body as a JSON number, since post keeps the boxed Integer as it
        // is.
        post(tag, "getConversation", listener, errorListener, "id", issueId, "access_token", accessToken);
    }

    public void sendChat(String tag, int issueId, String message, String image, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Either the message or the image may be null, and is then sent as JSON null.
        post(tag, "sendChat", listener, errorListener, "id", issueId, "message", message, "image", image, "access_token", accessToken);
    }

    public void getTransactionHistory(String tag, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post(tag, "getTransactionHistory", listener, errorListener, "access_token", accessToken);
    }

    public void getDeviceHistory(String tag, String deviceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Looks up the history by the given device id, with no user token.
        post(tag, "getDeviceHistory", listener, errorListener, "device_id", deviceId);
    }

    public void getNotifications(String tag, String deviceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Notifications are fetched for the given device id alone, with no user token.
        post(tag, "getNotifications", listener, errorListener, "device_id", deviceId);
    }

    public void updateNotification(String tag, String deviceId, int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sends the notification's id as a number, together with the device id.
        post(tag, "updateNotification", listener, errorListener, "device_id", deviceId, "id", id);
    }

    public void checkScoinUpdate(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // With no tag and no parameters, the body is an empty JSON object and the request cannot
        // be cancelled by tag.
        post(null, "checkScoinUpdate", listener, errorListener);
    }

    public void checkUserInfo(String tag, String username, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Needs only the username, no token.
        post(tag, "checkUserInfo", listener, errorListener, "username", username);
    }

    /** keyMatch is the missed call's, or null when the code came by SMS. */
    public void forgotPassword(String tag, String username, String password, String otp, String keyMatch,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sets the new password for username, confirmed by the code; keymatch is sent as JSON null
        // for an SMS code.
        post(tag, "forgotPassword", listener, errorListener, "username", username, "password", password, "otp", otp, "keymatch", keyMatch);
    }

    /** Links the Facebook account to the logged-in account, or with remove set unlinks it. */
    public void connectFacebook(String tag, String accessToken, String id, String email, String name, String displayName, String gender,
                                String tokenForBusiness, boolean remove, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // remove is boxed to a Boolean and always sent as JSON true or false.
        post(tag, "connectFacebook", listener, errorListener, "access_token", accessToken, "facebook_id", id, "email", email, "name", name,
                "display_name", displayName, "gender", gender, "token_for_business", tokenForBusiness, "remove", remove);
    }

    /** Links the Google account to the logged-in account, or with remove set unlinks it. */
    public void connectGoogle(String tag, String accessToken, String id, String email, String displayName, String name, Boolean remove,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Here remove is a Boolean, so a null remove is sent as JSON null, unlike
        // connectFacebook's boolean.
        post(tag, "connectGoogle", listener, errorListener, "access_token", accessToken, "google_id", id, "email", email,
                "display_name", displayName, "name", name, "remove", remove);
    }

    /** Gives the logged-in account, which has only its open ID, a username and password. */
    public void createOpenIdAccount(String tag, String accessToken, String username, String password,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Sends the new username and password under the open-ID account's own token.
        post(tag, "createOpenIdAccount", listener, errorListener, "access_token", accessToken, "username", username, "password", password);
    }

    /** Unlinks the open ID of the given type ("facebook", "google") from the account whose phone the SMS code went to. */
    public void removeOpenIdByPhone(String tag, String deviceId, String otp, String type,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Needs no access token; the account is found through the device id and the SMS code.
        post(tag, "removeOpenIdByPhone", listener, errorListener, "device_id", deviceId, "otp", otp, "type", type);
    }

    /** Unlinks the open ID of the given type from the account whose phone the missed call of keyMatch went to. */
    public void removeAccountByPhone(String tag, String deviceId, String otp, String type, String keyMatch,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Same fields as removeOpenIdByPhone plus the missed call's keymatch, posted to its own
        // endpoint.
        post(tag, "removeAccountByPhone", listener, errorListener, "device_id", deviceId, "otp", otp, "type", type, "keymatch", keyMatch);
    }

    /** Where the server serves the user's avatar picture. */
    public String getAvatarUrl(String userId) {
        // Only builds the address; no request is sent.
        return baseUrl + "avatar/" + userId;
    }

    /** Sends the new avatar (the picture's bytes in Base64); the answer's message is its URL. */
    public void uploadAvatar(String accessToken, String image, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Uses its endpoint name as the tag, so cancelRequests("uploadAvatar") stops a pending
        // upload; the image string travels inside the JSON body.
        post("uploadAvatar", "uploadAvatar", listener, errorListener, "access_token", accessToken, "image", image);
    }
}
