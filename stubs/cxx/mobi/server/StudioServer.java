// Stand-in for the studio's server, which is not reached from here: the IP-info endpoint
// (BaseActivity.ipUrl) and the pre-order endpoint (PREORDER_URL), on this machine's loopback.
package cxx.mobi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IP-info endpoint answers with the caller's loopback address and the decoded channel query
 * value. The pre-order endpoint answers with data.sign, which is the MD5 hex of the raw query
 * string, or of an empty string when there is no query.
 */
public class StudioServer {
    public static final String IP_INFO_PATH = "/api/getInfo/studio";
    public static final String PREORDER_PATH = "/preorder";

    /** Starts on 127.0.0.1; port 0 takes a free one, which getAddress() then tells. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(IP_INFO_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String channel = "";
                String query = exchange.getRequestURI().getRawQuery();
                for (String part : query == null ? new String[0] : query.split("&")) {
                    if (part.startsWith("channel=")) {
                        channel = URLDecoder.decode(part.substring(8), "UTF-8");
                    }
                }
                answer(exchange, json("ip", exchange.getRemoteAddress().getAddress().getHostAddress(), "channel", channel));
            }
        });
        server.createContext(PREORDER_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                answer(exchange, json("data", json("sign", md5(query == null ? "" : query))));
            }
        });
        server.start();
        return server;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                jsonObject.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return jsonObject;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
