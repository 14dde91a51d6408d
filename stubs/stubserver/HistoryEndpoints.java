// The stand-in account server's endpoints for the histories: each account keeps its transactions
// under "transactions" (payments append {name, time, amount}, time in milliseconds) and the devices
// that logged in under "devices" ({device_id, device_name, time}), recorded by a login that sends
// its device_id. The notifications of the account a device last logged in to are kept under
// "notifications" ({Id, Type, Title, Content, GameName, IsRead}); those endpoints answer "Status" as
// a number, as does checkScoinUpdate, which names the companion app from the server's settings.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HistoryEndpoints {

    /** The server's settings for the companion app: its store link, package, news and quest screens. */
    static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.valraren.scoin";
    static final String APP_PACKAGE = "com.valraren.scoin";
    static final String APP_NEWS = "com.valraren.scoin.NewsActivity";
    static final String APP_QUEST = "com.valraren.scoin.QuestActivity";

    static void register(AccountServer server) {
        server.put("getTransactionHistory", (account, params) -> {
            JSONArray transactions = account.optJSONArray("transactions");
            return transactions == null || transactions.length() == 0
                    ? AccountServer.fail(1, "Bạn chưa thực hiện giao dịch") : AccountServer.ok(transactions);
        });
        AccountServer.Endpoint login = server.endpoints.get("login");
        server.endpoints.put("login", params -> {
            JSONObject answer = login.answer(params);
            if (answer.getBoolean("status") && params.has("device_id")) {
                JSONObject account = server.accounts.get(params.getString("username"));
                JSONArray devices = account.has("devices") ? account.getJSONArray("devices") : new JSONArray();
                for (int i = devices.length() - 1; i >= 0; i--) {
                    if (devices.getJSONObject(i).optString("device_id").equals(params.getString("device_id"))) {
                        devices.remove(i);
                    }
                }
                account.put("devices", devices.put(new JSONObject().put("device_id", params.getString("device_id"))
                        .put("device_name", params.optString("device_name")).put("time", System.currentTimeMillis())));
            }
            return answer;
        });
        server.endpoints.put("getDeviceHistory", params -> {
            JSONObject account = accountOf(server, params.optString("device_id"));
            return account == null ? AccountServer.fail(1, "Chưa có thiết bị nào") : AccountServer.ok(account.getJSONArray("devices"));
        });
        server.endpoints.put("getNotifications", params -> {
            JSONObject account = accountOf(server, params.optString("device_id"));
            return account == null ? new JSONObject().put("Status", 0).put("Message", "Thiết bị chưa đăng nhập")
                    : new JSONObject().put("Status", 1).put("Data", account.has("notifications") ? account.getJSONArray("notifications") : new JSONArray());
        });
        server.endpoints.put("updateNotification", params -> {
            JSONObject account = accountOf(server, params.optString("device_id"));
            JSONArray notifications = account == null ? null : account.optJSONArray("notifications");
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                if (notifications.getJSONObject(i).optInt("Id") == params.optInt("id")) {
                    notifications.getJSONObject(i).put("IsRead", true);
                    return new JSONObject().put("Status", 1);
                }
            }
            return new JSONObject().put("Status", 0);
        });
        server.endpoints.put("checkScoinUpdate", params -> new JSONObject().put("Status", 1).put("ErrorCode", 0).put("Link", APP_LINK)
                .put("Data", new JSONObject().put("Link", APP_LINK).put("PackageName", APP_PACKAGE)
                        .put("ActivityNews", APP_NEWS).put("ActivityQuest", APP_QUEST)));
    }

    /** The account that last logged in on the device, or null. */
    static JSONObject accountOf(AccountServer server, String deviceId) throws JSONException {
        JSONObject found = null;
        long time = -1;
        for (JSONObject account : server.accounts.values()) {
            JSONArray devices = account.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (device.optString("device_id").equals(deviceId) && device.optLong("time") > time) {
                    found = account;
                    time = device.optLong("time");
                }
            }
        }
        return found;
    }
}
