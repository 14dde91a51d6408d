// Part of the stand-in account server: the account's avatar. uploadAvatar keeps the sent picture
// (its bytes in Base64) on the account as "avatar" and answers, as its message, the URL where it is
// served: a GET of /avatar/<user id> answers the account's picture, or 404 before any upload.
package stubserver;

import java.io.OutputStream;
import java.util.Base64;

public class UserCentreEndpoints {

    static void register(AccountServer server) {
        server.put("uploadAvatar", (account, params) -> {
            Base64.getDecoder().decode(params.getString("image"));
            account.put("avatar", params.getString("image"));
            return AccountServer.ok(null).put("message",
                    "http://127.0.0.1:" + server.http.getAddress().getPort() + "/avatar/" + account.getString("username"));
        });
        server.http.createContext("/avatar/", exchange -> {
            String userId = exchange.getRequestURI().getPath().substring("/avatar/".length());
            String avatar = server.accounts.containsKey(userId) ? server.accounts.get(userId).optString("avatar") : "";
            byte[] image = Base64.getDecoder().decode(avatar);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(image.length > 0 ? 200 : 404, image.length > 0 ? image.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
    }
}
