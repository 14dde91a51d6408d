// The stand-in account server's endpoints for the ID or passport number, the password and the lock
// against changes; a locked account refuses the changes.
package stubserver;

import static stubserver.AccountServer.fail;
import static stubserver.AccountServer.ok;

import org.json.JSONObject;

class IdLockEndpoints {

    static final String LOCKED = "Tài khoản đang khóa cập nhật thông tin";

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
            if (account.optBoolean("is_locked")) {
                return fail(2, LOCKED);
            }
            if (!account.getString("password").equals(params.optString("old_password"))) {
                return fail(1, "Mật khẩu cũ không đúng");
            }
            account.put("password", params.getString("new_password"));
            return ok(null);
        });
        server.put("requestLockOtp", (account, params) -> {
            server.sendSmsCode(account.getString("mobile"));
            return ok(null);
        });
        server.put("lockAccount", (account, params) -> {
            String phone = account.optString("mobile");
            String code = params.optString("otp");
            if (!(account.optBoolean("is_foreigner") ? server.checkMissedCall(phone, params.optString("keymatch"), code)
                    : server.checkSmsCode(phone, code))) {
                return fail(1, "Mã xác thực không đúng");
            }
            account.put("is_locked", "lock".equals(params.optString("action")));
            return ok(null);
        });
    }

    /** An ID change needs an unlocked account, its phone and one of its e-mails; null when they are right. */
    private static JSONObject checkOwner(JSONObject account, JSONObject params) {
        String email = params.optString("email");
        if (account.optBoolean("is_locked")) {
            return fail(2, LOCKED);
        }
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
