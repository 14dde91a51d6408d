// The stand-in account server's endpoints for the ID or passport number and the password.
package stubserver;

import static stubserver.AccountServer.fail;
import static stubserver.AccountServer.ok;

import org.json.JSONException;
import org.json.JSONObject;

class IdLockEndpoints {

    static void register(AccountServer server) {
        server.put("addId", (account, params) -> {
            JSONObject refusal = checkOwner(account, params);
            if (refusal != null) {
                return refusal;
            }
            account.put("id_number", params.getString("id_number"));
            return ok(null);
        });
        server.put("updateIdPassport", (account, params) -> {
            JSONObject refusal = checkOwner(account, params);
            if (refusal != null) {
                return refusal;
            }
            if (!account.optString("id_number").equals(params.optString("current_id_number"))) {
                return fail(1, "Số CMND/Hộ chiếu hiện tại không đúng");
            }
            account.put("id_number", params.getString("id_number"));
            return ok(null);
        });
        server.put("updatePassword", (account, params) -> {
            if (!account.getString("password").equals(params.optString("old_password"))) {
                return fail(1, "Mật khẩu cũ không đúng");
            }
            account.put("password", params.getString("new_password"));
            return ok(null);
        });
    }

    /** An ID change needs the account's phone and one of its e-mails; null when they are right. */
    private static JSONObject checkOwner(JSONObject account, JSONObject params) throws JSONException {
        String email = params.optString("email");
        if (!account.optString("mobile").equals(params.optString("phone"))) {
            return fail(1, "Số điện thoại không đúng với tài khoản");
        }
        if (email.isEmpty() || !(email.equals(account.optString("email")) || email.equals(account.optString("facebook"))
                || email.equals(account.optString("google")))) {
            return fail(1, "Email không đúng với tài khoản");
        }
        return null;
    }
}
