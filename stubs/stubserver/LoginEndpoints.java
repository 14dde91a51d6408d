// The stand-in server's login pages and endpoints: the web login (a form page whose success page
// body is the login answer), the Google login and GCM device registration. It also stands in for
// Google's userinfo endpoint (under /googleapis/, where google_api_url of config.sdk points): it
// answers the Google account of each access token it issued, as Google's sign-in would.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LoginEndpoints {

    /** The Google accounts by the access tokens issued to them. */
    private static final Map<String, JSONObject> googleTokens = new ConcurrentHashMap<String, JSONObject>();

    static void register(AccountServer server) {
        server.http.createContext("/web/login", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/web/login/success")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    send(exchange, 200, "text/plain", server.endpoints.get("login").answer(formParams(form)).toString());
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", e.toString());
                }
            } else {
                send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/web/login/success\">"
                        + "<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\"></form></body></html>");
            }
        });
        server.http.createContext("/googleapis/userinfo/v2/me", exchange -> {
            // Reads the token only from the query; Google's userinfo also accepts an Authorization
            // Bearer header.
            JSONObject user = googleTokens.get(formParams(exchange.getRequestURI().getRawQuery()).optString("access_token"));
            send(exchange, user == null ? 401 : 200, "application/json", user == null ? "{\"error\":\"invalid_token\"}" : user.toString());
        });
        server.endpoints.put("loginGoogle", params -> {
            for (JSONObject account : server.accounts.values()) {
                if (params.getString("email").equals(account.optString("google"))) {
                    return AccountServer.ok(server.newSession(account));
                }
            }
            JSONObject account = server.addAccount(params.getString("email"), UUID.randomUUID().toString())
                    .put("google", params.getString("email")).put("is_openid_only", true);
            return AccountServer.ok(server.newSession(account));
        });
        server.endpoints.put("registerDevice", params -> {
            JSONObject account = server.accounts.get(params.optString("user_name"));
            if (account == null) {
                return AccountServer.fail(1, "Tài khoản không tồn tại");
            }
            account.put("registration_id", params.getString("registration_id"));
            return AccountServer.ok(null);
        });
    }

    /** Google's sign-in on the device: an access token for the Google account (id, email, name, ...). */
    public static String issueGoogleToken(JSONObject googleAccount) {
        String token = UUID.randomUUID().toString();
        googleTokens.put(token, googleAccount);
        return token;
    }

    private static JSONObject formParams(String form) {
        JSONObject params = new JSONObject();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            try {
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
