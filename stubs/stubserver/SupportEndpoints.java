// The stand-in server's support desk: each account keeps its questions under "issues", each with
// its id, type, title, time and messages (sender_type 1 the player, 0 support). The support
// answers are {Status: 1 done or 0 refused, message, data}.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class SupportEndpoints {

    static void register(AccountServer server) {
        server.endpoints.put("getIssues", params -> {
            JSONObject account = server.accounts.get(params.optString("user_id"));
            if (account == null) {
                return answer(0, "Không tìm thấy tài khoản", null);
            }
            JSONArray issues = issues(account);
            JSONArray list = new JSONArray();
            for (int i = 0; i < issues.length(); i++) {
                JSONObject issue = new JSONObject(issues.getJSONObject(i).toString());
                issue.remove("messages");
                list.put(issue);
            }
            return answer(1, "", list);
        });
        server.put("submitIssue", (account, params) -> {
            if (params.optString("title").isEmpty() || params.optString("content").isEmpty()) {
                return answer(0, "Thiếu tiêu đề hoặc nội dung", null);
            }
            JSONArray issues = issues(account);
            JSONObject issue = new JSONObject().put("id", issues.length() + 1).put("type", params.optString("type"))
                    .put("title", params.getString("title")).put("time", now())
                    .put("messages", new JSONArray().put(message(params.getString("content"), params.optString("image"))));
            issues.put(issue);
            return answer(1, "", new JSONObject().put("id", issue.getInt("id")));
        });
        server.put("getConversation", (account, params) -> {
            JSONObject issue = issue(account, params.optInt("id"));
            if (issue == null) {
                return answer(0, "Không tìm thấy câu hỏi", null);
            }
            JSONArray messages = issue.getJSONArray("messages");
            JSONArray list = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                list.put(new JSONObject(messages.getJSONObject(i).toString()).put("title", issue.getString("title")));
            }
            return answer(1, "", list);
        });
        server.put("sendChat", (account, params) -> {
            JSONObject issue = issue(account, params.optInt("id"));
            if (issue == null || params.optString("message").isEmpty()) {
                return answer(0, "Không gửi được tin nhắn", null);
            }
            issue.getJSONArray("messages").put(message(params.getString("message"), params.optString("image")));
            return answer(1, "", null);
        });
    }

    private static JSONArray issues(JSONObject account) throws JSONException {
        if (!account.has("issues")) {
            account.put("issues", new JSONArray());
        }
        return account.getJSONArray("issues");
    }

    private static JSONObject issue(JSONObject account, int id) throws JSONException {
        JSONArray issues = issues(account);
        for (int i = 0; i < issues.length(); i++) {
            if (issues.getJSONObject(i).getInt("id") == id) {
                return issues.getJSONObject(i);
            }
        }
        return null;
    }

    /** A message of the player, sent now. */
    private static JSONObject message(String text, String image) throws JSONException {
        return new JSONObject().put("sender_type", 1).put("message", text).put("image", image).put("time", now());
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
    }

    private static JSONObject answer(int status, String message, Object data) throws JSONException {
        return new JSONObject().put("Status", status).put("message", message).put("data", data == null ? JSONObject.NULL : data);
    }
}
