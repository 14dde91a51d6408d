// The stand-in account server's forgotten-password endpoints, and the SMS centre of 8030 that the
// SMS app reaches: "MID OTP <username>" sent from the account's own phone is answered with a new
// code to that phone. checkUserInfo tells an unauthenticated caller the account's name, phone and
// whether it is foreign; forgotPassword sets a new password once the SMS code (keymatch null) or
// the missed call's code (with its keymatch) proves the account's phone.
package stubserver;

import static stubserver.AccountServer.fail;
import static stubserver.AccountServer.ok;

import org.json.JSONObject;

public class ForgotEndpoints {

    private static final String UNKNOWN = "Tài khoản không tồn tại";
    private static AccountServer server;

    static void register(AccountServer server) {
        ForgotEndpoints.server = server;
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

    /** An SMS from a phone to a short code; answers the code texted back, or null when nothing answers. */
    public static String receiveSms(String phone, String shortCode, String text) {
        JSONObject account = text.startsWith("MID OTP ") ? server.accounts.get(text.substring(8).trim()) : null;
        if (!"8030".equals(shortCode) || account == null || !phone.equals(account.optString("mobile"))) {
            return null;
        }
        return server.sendSmsCode(phone);
    }
}
