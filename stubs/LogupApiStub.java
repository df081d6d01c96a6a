// A stand-in of the Logup API server, not the real one: it serves the calls of the
// Logup client on 127.0.0.1 so that the client can run on this machine. It signs in
// the one gate it is started with, knows the logup tokens it is given and keeps their
// subscriptions' dbs in memory. It serves API version v1_1 only: the paths of other
// versions are not found and answer 404 with no body.
// Usage: LogupApiStub PORT GATE_ID GATE_SECRET_KEY LOGUP_TOKEN [LOGUP_TOKEN ...]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogupApiStub {
    private static final String PREFIX = "/v1_1";
    private static final Pattern DB_PATH = Pattern.compile(PREFIX + "/subscription/([^/]+)/db");

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            throw new IllegalArgumentException("Usage: LogupApiStub PORT GATE_ID GATE_SECRET_KEY LOGUP_TOKEN [LOGUP_TOKEN ...]");
        }
        String gateId = args[1];
        String gateSecretKey = args[2];
        Map<String, JSONObject> verifications = new HashMap<>();
        Map<String, JSONObject> dbs = new HashMap<>();
        Set<String> accessTokens = new HashSet<>();
        for (int i = 3; i < args.length; i++) {
            JSONObject db = new JSONObject();
            String idSubscription = "subscription-" + (i - 2);
            dbs.put(idSubscription, db);
            verifications.put(args[i], new JSONObject()
                .put("idActor", "actor-" + (i - 2))
                .put("idSubscription", idSubscription)
                .put("db", db));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            JSONObject fields = scanner.hasNext() ? new JSONObject(scanner.next()) : new JSONObject();

            if (!path.startsWith(PREFIX + "/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (path.equals(PREFIX + "/oauth/token") && method.equals("POST")) {
                if (gateId.equals(fields.optString("client_id"))
                        && gateSecretKey.equals(fields.optString("client_secret"))
                        && "client_credentials".equals(fields.optString("grant_type"))) {
                    String accessToken = UUID.randomUUID().toString();
                    accessTokens.add(accessToken);
                    send(exchange, 200, new JSONObject().put("access_token", accessToken).put("expires_in", 3600));
                } else {
                    send(exchange, 401, new JSONObject().put("error", "invalid_client"));
                }
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            Matcher dbPath = DB_PATH.matcher(path);
            if (path.equals(PREFIX + "/verification") && method.equals("POST")) {
                JSONObject verification = verifications.get(fields.optString("logupToken"));
                if (verification == null) {
                    send(exchange, 401, new JSONObject().put("errorMessage", "Unknown logup token"));
                } else {
                    send(exchange, 200, verification);
                }
            } else if (dbPath.matches()) {
                JSONObject db = dbs.get(dbPath.group(1));
                if (db == null) {
                    send(exchange, 404, new JSONObject().put("errorMessage", "Unknown subscription " + dbPath.group(1)));
                    return;
                }
                if (method.equals("PUT")) {
                    JSONArray data = fields.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        db.put(data.getJSONObject(i).getString("key"), data.getJSONObject(i).get("value"));
                    }
                } else if (method.equals("DELETE")) {
                    for (Object key : fields.getJSONArray("keys")) {
                        db.remove(key.toString());
                    }
                }
                send(exchange, 200, db);
            } else {
                send(exchange, 404, new JSONObject().put("error", "Not found: " + method + " " + path));
            }
        });
        server.start();
        System.out.println("Logup API stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void send(HttpExchange exchange, int statusCode, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
