/*
 * Stand-in for the game's servers (server.example and promo-server.example), which are not
 * rebuilt here. It serves HTTPS on 127.0.0.1:443 and computes each answer from the request and
 * the data files in stubs/server. The JVM's settings (hosts file, trust store) point the app's
 * host names here; its key is the trust store's.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static StubServer instance;

    private final File dataDir = new File("stubs/server");
    /** Channel code to its update info; a code missing here is an unknown channel. */
    public final JSONObject channels;
    /** Each request as "METHOD /path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Each posted heartbeat body. */
    public final List<JSONObject> heartbeats = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** Starts the server once per JVM and returns it. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            instance = new StubServer();
        }
        return instance;
    }

    private StubServer() throws Exception {
        channels = readJson("channels.json");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            Map<String, String> params = parseQuery(query);
            byte[] body = exchange.getRequestBody().readAllBytes();

            if (path.startsWith("/media/")) {
                File file = new File(dataDir, "media/" + new File(path).getName());
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
                return;
            }
            JSONObject answer;
            switch (path) {
                case "/api/channel/config":
                    answer = channelConfig(params.get("channel_code"));
                    break;
                case "/api/ad/config":
                    answer = new JSONObject().put("code", 0).put("data", readJson("ad_config.json"));
                    break;
                case "/api/ad/preload":
                    answer = preload(params.get("position"), Integer.parseInt(params.getOrDefault("count", "1")));
                    break;
                case "/api/referral/bind":
                    answer = bind(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "/api/device/heartbeat":
                    heartbeats.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    answer = new JSONObject().put("code", 0);
                    break;
                case "/api/v1/game/news":
                    answer = readJson("news.json");
                    break;
                case "/api/v1/game/promotions":
                    answer = readJson("promotions.json");
                    break;
                default:
                    send(exchange, 404, new byte[0]);
                    return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject channelConfig(String channelCode) throws Exception {
        JSONObject channel = channelCode == null ? null : channels.optJSONObject(channelCode);
        if (channel == null) {
            return new JSONObject().put("code", 404).put("msg", "unknown channel");
        }
        return new JSONObject().put("code", 0).put("data", channel);
    }

    private JSONObject preload(String position, int count) throws Exception {
        JSONArray listed = readJson("ads.json").optJSONArray(String.valueOf(position));
        JSONArray ads = new JSONArray();
        for (int i = 0; listed != null && i < listed.length() && i < count; i++) {
            JSONObject ad = new JSONObject(listed.getJSONObject(i).toString());
            String media = (String) ad.remove("media");
            ad.put("media_url", "/media/" + media);
            ad.put("media_md5", md5(Files.readAllBytes(new File(dataDir, "media/" + media).toPath())));
            ads.put(ad);
        }
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("ads", ads));
    }

    private JSONObject bind(JSONObject request) throws Exception {
        String referrer = readJson("referrals.json").optString(request.optString("device_id"), null);
        if (referrer == null) {
            return new JSONObject().put("bound", false);
        }
        return new JSONObject().put("bound", true).put("referrer_id", referrer);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
