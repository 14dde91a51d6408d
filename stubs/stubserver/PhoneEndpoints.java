// Part of the stand-in account server: the phone endpoints. A phone is added to the logged-in
// account once the SMS code or the missed call proves it (the SMS code names the phone it was sent
// to), or changed on the account whose current phone (and ID number, if it has one) is given; a
// locked account's phone stays. A phone is one account's only: requestOtp refuses to send a code to
// a phone already in use.
package stubserver;

import static stubserver.AccountServer.fail;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneEndpoints {

    static final String TAKEN = "Số điện thoại đã tồn tại";
    static final String WRONG_CODE = "Mã xác thực không đúng";

    static void register(AccountServer server) {
        AccountServer.Endpoint sendCode = server.endpoints.get("requestOtp");
        server.endpoints.put("requestOtp", params -> owner(server, params.getString("phone")) != null ? fail(1, TAKEN) : sendCode.answer(params));
        server.put("addPhoneNumber", (account, params) -> {
            if (account.optBoolean("is_locked")) {
                return fail(2, IdLockEndpoints.LOCKED);
            }
            for (String phone : server.smsCodes.keySet()) {
                if (server.checkSmsCode(phone, params.optString("otp"))) {
                    return setPhone(server, account, phone, false);
                }
            }
            return fail(1, WRONG_CODE);
        });
        server.put("verifyMissedCall", (account, params) -> {
            if (account.optBoolean("is_locked")) {
                return fail(2, IdLockEndpoints.LOCKED);
            }
            String phone = params.getString("phone");
            return server.checkMissedCall(phone, params.optString("keymatch"), params.optString("otp"))
                    ? setPhone(server, account, phone, true) : fail(1, WRONG_CODE);
        });
        server.endpoints.put("updatePhone", params -> {
            JSONObject account = owner(server, params.optString("current_phone").trim());
            if (account == null) {
                return fail(1, "Số điện thoại hiện tại không đúng");
            }
            if (account.optBoolean("is_locked")) {
                return fail(2, IdLockEndpoints.LOCKED);
            }
            if (!account.optString("id_number").isEmpty() && !account.optString("id_number").equals(params.optString("id_number"))) {
                return fail(1, "Số CMND/Hộ chiếu không đúng");
            }
            String phone = params.getString("phone");
            boolean foreign = !params.isNull("keymatch");
            boolean right = foreign ? server.checkMissedCall(phone, params.getString("keymatch"), params.optString("otp"))
                    : server.checkSmsCode(phone, params.optString("otp"));
            return right ? setPhone(server, account, phone, foreign) : fail(1, WRONG_CODE);
        });
    }

    /** The account whose phone this is, or null. */
    static JSONObject owner(AccountServer server, String phone) {
        for (JSONObject account : server.accounts.values()) {
            if (!phone.isEmpty() && phone.equals(account.optString("mobile"))) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject setPhone(AccountServer server, JSONObject account, String phone, boolean foreign) throws JSONException {
        JSONObject owner = owner(server, phone);
        if (owner != null && owner != account) {
            return fail(1, TAKEN);
        }
        account.put("mobile", phone).put("is_foreigner", foreign);
        return AccountServer.ok(null);
    }
}
