// Part of the stand-in account server: the payment endpoints. A scratch card the server issued
// (addCard) adds its value to the account's Scoin balance ("balance") once; the balance pays the
// game and refuses a payment past it; an SMS top-up is paid once its carrier delivers the message
// (receiveSms), the status check waiting a while for it; Google Play purchases are paid as the game
// logs them. Each payment is appended to the account's "transactions".
package stubserver;

import static stubserver.AccountServer.fail;
import static stubserver.AccountServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentEndpoints {

    static final String[] CARRIERS = {"Viettel", "Mobifone", "Vinaphone"};
    static final long[] CARD_VALUES = {10000, 20000, 50000, 100000};
    static final long[] SMS_PRICES = {10000, 20000};
    static final int[] SHORT_CODES = {8685, 8785};
    /** How long a status check waits for its SMS. */
    static final long SMS_WAIT_MILLIS = 1500;

    /** The issued cards not used yet, by code: their type, serial and value. */
    static final Map<String, JSONObject> cards = new ConcurrentHashMap<String, JSONObject>();
    /** The SMS messages delivered and not paid yet, as "short code|text". */
    static final List<String> deliveredSms = new ArrayList<String>();

    static void register(AccountServer server) {
        server.put("getCardList", (account, params) -> {
            JSONArray cardTypes = new JSONArray();
            for (int i = 0; i < CARRIERS.length; i++) {
                JSONArray amounts = new JSONArray();
                for (long value : CARD_VALUES) {
                    amounts.put(new JSONObject().put("amount", value).put("ingame_amount", value / 100).put("promotion", value >= 100000 ? value / 100 + 100 : 0));
                }
                cardTypes.put(new JSONObject().put("id", i + 1).put("name", CARRIERS[i]).put("amounts", amounts)
                        .put("notice", "Chỉ nhận thẻ " + CARRIERS[i] + " còn hạn sử dụng"));
            }
            return ok(cardTypes);
        });
        server.endpoints.put("getTopupPolicy", params -> {
            JSONObject policies = new JSONObject()
                    .put("card", policy("Nạp thẻ cào", "Thẻ đã nạp không thể hoàn lại. Nhập sai quá 5 lần, tài khoản bị khóa nạp thẻ 24 giờ."))
                    .put("sms", policy("Nạp qua SMS", "Phí tin nhắn do nhà mạng thu. Giao dịch được ghi nhận khi nhà mạng báo tin nhắn đã đến."))
                    .put("scoin", policy("Thanh toán Scoin", "Scoin đã dùng không thể hoàn lại."))
                    .put("inapp", policy("Google Play", "Giao dịch do Google Play xử lý."));
            return ok(policies.has(params.optString("type")) ? policies.get(params.optString("type")) : new JSONArray());
        });
        server.put("payByCard", (account, params) -> {
            JSONObject card = cards.get(params.optString("code"));
            if (card == null || !card.getString("serial").equals(params.optString("serial")) || card.getInt("type") != params.optInt("card_type")) {
                return fail(1, "Mã thẻ hoặc số serial không đúng");
            }
            cards.remove(params.getString("code"));
            account.put("balance", account.optLong("balance") + card.getLong("value"));
            return paid(account, "Nạp thẻ " + CARRIERS[card.getInt("type") - 1], card.getLong("value"))
                    .put("message", "Bạn đã nạp thành công thẻ " + card.getLong("value") + "đ vào tài khoản");
        });
        server.put("getUserBalance", (account, params) -> ok(new JSONObject().put("TotalScoin", account.optLong("balance"))));
        server.put("payWithScoin", (account, params) -> {
            long amount = params.getLong("amount");
            if (amount > account.optLong("balance")) {
                return fail(1, "Số dư Scoin không đủ");
            }
            account.put("balance", account.optLong("balance") - amount);
            return paid(account, "Thanh toán Scoin", amount);
        });
        server.put("getSmsSyntax", (account, params) -> {
            JSONArray networks = new JSONArray();
            for (String carrier : CARRIERS) {
                JSONArray options = new JSONArray();
                for (int j = 0; j < SMS_PRICES.length; j++) {
                    options.put(new JSONObject().put("code", carrier + SHORT_CODES[j]).put("syntax", syntax(account)).put("short_code", SHORT_CODES[j])
                            .put("amount", SMS_PRICES[j] / 100).put("price", String.valueOf(SMS_PRICES[j])).put("description", "Soạn " + syntax(account) + " gửi " + SHORT_CODES[j]));
                }
                networks.put(new JSONObject().put("name", carrier).put("options", options));
            }
            return ok(networks);
        });
        server.put("checkSmsStatus", (account, params) -> {
            for (String carrier : CARRIERS) {
                for (int j = 0; j < SMS_PRICES.length; j++) {
                    if (params.optString("code").equals(carrier + SHORT_CODES[j])) {
                        return awaitSms(SHORT_CODES[j] + "|" + syntax(account)) ? paid(account, "Nạp SMS " + carrier, SMS_PRICES[j])
                                : fail(-12, "Chưa nhận được tin nhắn");
                    }
                }
            }
            return fail(-3, "Mã giao dịch không tồn tại");
        });
        server.put("logInAppPurchase", (account, params) -> paid(account, "Google Play", params.getLong("price")));
        server.endpoints.put("logFacebookEvent", params -> ok(null));
    }

    private static JSONArray policy(String title, String content) throws JSONException {
        return new JSONArray().put(new JSONObject().put("title", title).put("content", content));
    }

    /** The message an account's SMS top-up sends. */
    private static String syntax(JSONObject account) throws JSONException {
        return "SC NAP " + account.getString("username");
    }

    /** Appends the payment to the account's transactions and answers its amount and id. */
    private static JSONObject paid(JSONObject account, String name, long amount) throws JSONException {
        JSONArray transactions = account.optJSONArray("transactions");
        if (transactions == null) {
            account.put("transactions", transactions = new JSONArray());
        }
        transactions.put(new JSONObject().put("name", name).put("time", System.currentTimeMillis()).put("amount", amount));
        return ok(new JSONObject().put("amount", amount).put("trans_id", UUID.randomUUID().toString()));
    }

    /** Issues a scratch card of a type (1 Viettel, 2 Mobifone, 3 Vinaphone). */
    public static void addCard(int type, String serial, String code, long value) throws JSONException {
        cards.put(code, new JSONObject().put("type", type).put("serial", serial).put("value", value));
    }

    /** A carrier delivers an SMS sent to the short code. */
    public static void receiveSms(String shortCode, String text) {
        synchronized (deliveredSms) {
            deliveredSms.add(shortCode + "|" + text);
            deliveredSms.notifyAll();
        }
    }

    /** Takes the SMS once it is delivered; false if it does not come in time. */
    private static boolean awaitSms(String sms) {
        long end = System.currentTimeMillis() + SMS_WAIT_MILLIS;
        synchronized (deliveredSms) {
            while (!deliveredSms.remove(sms)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    deliveredSms.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
    }
}
