// The stand-in account server's forgotten-password endpoints. checkUserInfo tells an
// unauthenticated caller the account's name, phone and whether it is foreign; forgotPassword sets a new password once the SMS code (keymatch null) or
// the missed call's code (with its keymatch) proves the account's phone (the SMS centre, AccountServer.receiveSms, answers
// "MID OTP <username>" with that code).
package stubserver;

import static stubserver.AccountServer.fail;
import static stubserver.AccountServer.ok;

import org.json.JSONObject;

class ForgotEndpoints {

    private static final String UNKNOWN = "Tài khoản không tồn tại";

    static void register(AccountServer server) {
        server.endpoints.put("checkUserInfo", params -> {
            JSONObject account = server.accounts.get(params.optString("username"));
            return account == null ? fail(1, UNKNOWN) : ok(new JSONObject().put("username", account.getString("username"))
                    .put("mobile", account.optString("mobile")).put("is_foreigner", account.optBoolean("is_foreigner")));
        });
        server.endpoints.put("forgotPassword", params -> {
            JSONObject account = server.accounts.get(params.optString("username"));
            if (account == null) {
                return fail(1, UNKNOWN);
            }
            String phone = account.optString("mobile");
            String code = params.optString("otp");
            if (!(params.isNull("keymatch") ? server.checkSmsCode(phone, code)
                    : server.checkMissedCall(phone, params.getString("keymatch"), code))) {
                return fail(1, PhoneEndpoints.WRONG_CODE);
            }
            account.put("password", params.getString("password"));
            return ok(null);
        });
    }
}
