/*
 * Stand-in for the game server that RTVGameApi calls (the real server is not part of this
 * project): an HTTP server on 127.0.0.1 answering game/login, game/purchase and game/order,
 * form-encoded POST bodies in, JSON replies out. It pays no order: every order stays unpaid, and
 * only a test's own subclass marks one done through the order records.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each POST goes through handle, which parses the form body and passes the path without its
 * leading slash to answer. Every reply is sent with status 200: any failure, including a non-POST
 * method or a missing field, becomes a JSON object with an error key rather than an HTTP error.
 * Because answer is synchronized, requests never touch the users, sessions and orders maps at the
 * same time. A client must log in first, since purchase and order both need a session whose uuid
 * matches the uuid it sends.
 */
public class GameServer {
    private final HttpServer server;
    /** uuid to the user's record */
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** session to uuid */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** order id to the order, its "state" "opened" until paid */
    protected final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();

    protected GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static GameServer start() throws IOException {
        return new GameServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            reply = answer(exchange.getRequestURI().getPath().substring(1), form(exchange.getRequestBody()));
        } catch (Exception e) {
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String api, Map<String, String> form) throws JSONException {
        if ("game/login".equals(api)) {
            return login(form).toString();
        }
        String uuid = sessions.get(form.get("session"));
        if (uuid == null || !uuid.equals(form.get("uuid"))) {
            throw new IllegalArgumentException("no session");
        }
        if ("game/purchase".equals(api)) {
            String id = UUID.randomUUID().toString().replace("-", "");
            JSONObject order = new JSONObject().put("uuid", uuid).put("game", required(form, "game"));
            for (String key : new String[] {"method", "item", "amount", "price"}) {
                order.put(key, required(form, key));
            }
            orders.put(id, order.put("state", "opened"));
            JSONObject reply = new JSONObject().put("result", "done").put("order", id);
            if ("true".equals(form.get("weixin"))) {
                reply.put("weixin", "weixin://wxpay/bizpayurl?pr=" + id);
            }
            return reply.toString();
        }
        if ("game/order".equals(api)) {
            JSONObject order = orders.get(form.get("order"));
            if (order == null || !uuid.equals(order.optString("uuid"))) {
                throw new IllegalArgumentException("no such order");
            }
            return new JSONObject().put("result", "done").put("order", order).toString();
        }
        throw new IllegalArgumentException("unknown call " + api);
    }

    /** Keeps a uuid it issued, issues a new one otherwise, and opens a session for it. */
    private JSONObject login(Map<String, String> form) throws JSONException {
        String game = required(form, "game");
        required(form, "detail");
        String uuid = form.get("uuid");
        JSONObject user = users.get(uuid);
        if (user == null) {
            uuid = UUID.randomUUID().toString();
            user = new JSONObject().put("uuid", uuid).put("logins", 0);
            users.put(uuid, user);
        }
        user.put("logins", user.getInt("logins") + 1);
        String session = UUID.randomUUID().toString();
        sessions.put(session, uuid);
        return new JSONObject().put("result", "done").put("game", game).put("uuid", uuid)
                .put("session", session).put("additional", user);
    }

    /** The client sends a missing value as "null". */
    private static String required(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null || "null".equals(value) || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
