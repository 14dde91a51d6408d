// Part of the stand-in account server: linking a Facebook or Google account to the logged-in account
// ("facebook"/"google" hold its e-mail, or the name when Facebook gives none; "open_id" the last one
// linked) and unlinking it, where the signed-in open ID must be the linked one; giving an
// open-ID-only account a username and password; unlinking confirmed by the account's phone: the SMS
// centre (AccountServer.receiveSms) answers "MID DT <username>" with a code to that phone, and a
// missed call's code names its phone too. A locked account refuses changes.
package stubserver;

import static stubserver.AccountServer.fail;
import static stubserver.AccountServer.ok;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class UnlinkEndpoints {

    private static AccountServer server;

    static void register(AccountServer accountServer) {
        server = accountServer;
        server.put("connectFacebook", (account, params) -> {
            String email = params.optString("email");
            return link(account, "facebook", email.isEmpty() ? params.optString("name") : email, params.optBoolean("remove"));
        });
        server.put("connectGoogle", (account, params) -> link(account, "google", params.optString("email"), params.optBoolean("remove")));
        server.put("createOpenIdAccount", (account, params) -> {
            String username = params.getString("username");
            if (account.optBoolean("is_locked")) {
                return fail(2, IdLockEndpoints.LOCKED);
            }
            if (!account.optBoolean("is_openid_only")) {
                return fail(1, "Tài khoản đã có tên đăng nhập");
            }
            if (server.accounts.containsKey(username)) {
                return fail(1, "Tên đăng nhập đã tồn tại");
            }
            server.accounts.remove(account.getString("username"));
            server.accounts.put(username, account.put("username", username).put("password", params.getString("password")).put("is_openid_only", false));
            return ok(null);
        });
        server.endpoints.put("removeOpenIdByPhone", params -> {
            for (String phone : server.smsCodes.keySet()) {
                if (server.checkSmsCode(phone, params.optString("otp"))) {
                    return unlink(PhoneEndpoints.owner(server, phone), params.optString("type"));
                }
            }
            return fail(1, PhoneEndpoints.WRONG_CODE);
        });
        server.endpoints.put("removeAccountByPhone", params -> {
            for (Map.Entry<String, JSONObject> call : server.missedCalls.entrySet()) {
                if (call.getValue().optString("keymatch").equals(params.optString("keymatch"))
                        && server.checkMissedCall(call.getKey(), params.optString("keymatch"), params.optString("otp"))) {
                    return unlink(PhoneEndpoints.owner(server, call.getKey()), params.optString("type"));
                }
            }
            return fail(1, PhoneEndpoints.WRONG_CODE);
        });
    }

    private static JSONObject link(JSONObject account, String type, String openId, boolean remove) throws JSONException {
        if (remove) {
            return openId.equals(account.optString(type)) ? unlink(account, type) : fail(1, "Tài khoản liên kết không đúng");
        }
        if (account.optBoolean("is_locked")) {
            return fail(2, IdLockEndpoints.LOCKED);
        }
        for (JSONObject other : server.accounts.values()) {
            if (openId.equals(other.optString(type))) {
                return fail(1, "Tài khoản này đã được kết nối với tài khoản khác");
            }
        }
        account.put(type, openId).put("open_id", openId);
        return ok(null);
    }

    private static JSONObject unlink(JSONObject account, String type) {
        if (account == null || !("facebook".equals(type) || "google".equals(type)) || account.optString(type).isEmpty()) {
            return fail(1, "Tài khoản chưa kết nối");
        }
        if (account.optBoolean("is_locked")) {
            return fail(2, IdLockEndpoints.LOCKED);
        }
        if (account.optBoolean("is_openid_only")) {
            return fail(1, "Tài khoản chưa có tên đăng nhập");
        }
        if (account.optString(type).equals(account.optString("open_id"))) {
            account.remove("open_id");
        }
        account.remove(type);
        return ok(null);
    }
}
