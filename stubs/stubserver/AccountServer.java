// Stand-in for the game's account server, which is not rebuilt here: a small HTTP server on
// 127.0.0.1 (the port of api_url in config.sdk) with in-memory accounts. Each endpoint answers from
// its parameters and the accounts as {status, error_code, message, data}; where the real server
// would send an SMS code or place a missed call, it records what it sent to that phone.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {

    /** One endpoint: the answer to a request's JSON parameters. */
    public interface Endpoint {
        JSONObject answer(JSONObject params) throws JSONException;
    }

    /** An endpoint that needs a logged-in account; an unknown access_token answers -2. */
    public interface AccountEndpoint {
        JSONObject answer(JSONObject account, JSONObject params) throws JSONException;
    }

    private static AccountServer running;

    public final HttpServer http;
    public final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
    /** Accounts by username; each is a JSON object of its fields. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<String, JSONObject>();
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    /** The last SMS code sent to each phone. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    /** The last missed call placed to each phone: its keymatch and the caller's number. */
    public final Map<String, JSONObject> missedCalls = new ConcurrentHashMap<String, JSONObject>();
    private final Random random = new Random();

    private AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        endpoints.put("login", params -> {
            JSONObject account = accounts.get(params.optString("username"));
            if (account == null || !account.getString("password").equals(params.optString("password"))) {
                return fail(1, "Tên đăng nhập hoặc mật khẩu không đúng");
            }
            return ok(newSession(account));
        });
        endpoints.put("requestOtp", params -> {
            sendSmsCode(params.getString("phone"));
            return ok(null);
        });
        endpoints.put("requestMissedCall", params -> {
            String caller = "+8424" + String.format("%08d", random.nextInt(100000000));
            JSONObject call = new JSONObject().put("keymatch", UUID.randomUUID().toString()).put("caller", caller);
            missedCalls.put(params.getString("phone"), call);
            return ok(new JSONObject().put("keymatch", call.getString("keymatch")));
        });
        put("getUserInfo", (account, params) -> {
            JSONObject data = new JSONObject(account.toString());
            data.remove("password");
            return ok(data);
        });
        IdLockEndpoints.register(this);
        PhoneEndpoints.register(this);
        LoginEndpoints.register(this);
        PaymentEndpoints.register(this);
        SupportEndpoints.register(this);
        HistoryEndpoints.register(this);
        ForgotEndpoints.register(this);
        UnlinkEndpoints.register(this);
        UserCentreEndpoints.register(this);
    }

    public void put(String name, AccountEndpoint endpoint) {
        endpoints.put(name, params -> {
            JSONObject account = sessions.get(params.optString("access_token"));
            return account == null ? fail(-2, "Phiên đăng nhập đã hết hạn") : endpoint.answer(account, params);
        });
    }

    /** Starts the server once, on the port of config.sdk's api_url; later calls return it emptied. */
    public static synchronized AccountServer start() throws Exception {
        if (running == null) {
            InputStream in = AccountServer.class.getResourceAsStream("/assets/config.sdk");
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            running = new AccountServer(URI.create(new JSONObject(config).getString("api_url")).getPort());
        }
        running.accounts.clear();
        running.sessions.clear();
        running.smsCodes.clear();
        running.missedCalls.clear();
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] answer;
        try {
            Endpoint endpoint = endpoints.get(name);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = (endpoint == null ? fail(404, "no endpoint " + name)
                    : endpoint.answer(body.isEmpty() ? new JSONObject() : new JSONObject(body))).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            answer = fail(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static JSONObject ok(Object data) {
        return answer(true, 0, "", data);
    }

    public static JSONObject fail(int errorCode, String message) {
        return answer(false, errorCode, message, null);
    }

    private static JSONObject answer(boolean status, int errorCode, String message, Object data) {
        try {
            return new JSONObject().put("status", status).put("error_code", errorCode).put("message", message)
                    .put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes an account with a username and password. */
    public JSONObject addAccount(String username, String password) throws JSONException {
        JSONObject account = new JSONObject().put("username", username).put("password", password);
        accounts.put(username, account);
        return account;
    }

    /** Logs an account in and answers the session data. */
    public JSONObject newSession(JSONObject account) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return new JSONObject().put("access_token", token).put("user_id", account.getString("username"))
                .put("user_name", account.getString("username")).put("account_type", account.optInt("account_type"));
    }

    /** Whether the code is the last SMS code sent to the phone; a right code is used up. */
    public boolean checkSmsCode(String phone, String code) {
        return code != null && smsCodes.remove(phone, code);
    }

    /** Whether the code is the last four digits of the number that called the phone with this keymatch. */
    public boolean checkMissedCall(String phone, String keymatch, String code) {
        JSONObject call = missedCalls.get(phone);
        return call != null && call.optString("keymatch").equals(keymatch) && call.optString("caller").endsWith(code)
                && code.length() == 4 && missedCalls.remove(phone) != null;
    }

    /**
     * The SMS centre of 8030: "MID OTP <username>" or "MID DT <username>" sent from that account's
     * own phone, or "MOB OTP <username>" sent from the phone being added to it, is answered with a
     * new code to the phone, which is returned; null when nothing answers.
     */
    public String receiveSms(String phone, String shortCode, String text) {
        JSONObject account = text.matches("MID (OTP|DT) \\S+|MOB OTP \\S+") ? accounts.get(text.substring(text.lastIndexOf(' ') + 1)) : null;
        if (!"8030".equals(shortCode) || account == null || !text.startsWith("MOB") && !phone.equals(account.optString("mobile"))) {
            return null;
        }
        return sendSmsCode(phone);
    }

    /** "Sends" a new six-digit code by SMS to a phone and records it. */
    public String sendSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }
}
