/*
 * Stand-in for the three servers the app calls, which can't be had here: the tasks server
 * (www.tasks-widget.example), the campus server (www.campus-app.example) and the planner
 * (www.planner.example). It keeps the tasks and one day's schedule of a JSON file in memory,
 * accepts only the token that file names (401 for any other), and answers HTTPS on 127.0.0.1:443.
 * The app reaches it under the real names through the JVM's hosts file and trust store (README).
 *
 * Data file: {"token": "...", "tasks": [{"id": ..., "title": ...}], "schedule": [...],
 *             "scheduleTimezone": "Area/City", "scheduleDate": "yyyy-MM-dd" (default: today there)}
 */
package com.fenrevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private final HttpsServer server;
    private final JSONObject data;

    private StubServer(HttpsServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Serves the data file on 127.0.0.1:443 with the key in a PKCS12 key store. */
    public static StubServer start(Path dataFile, Path keyStore, String password) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StubServer stub = new StubServer(server, data);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (!("Bearer " + data.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\": \"unauthorized\"}");
            } else if (host.equals("www.tasks-widget.example") && path.equals("/api/widget") && method.equals("GET")) {
                JSONArray open = new JSONArray();
                JSONArray tasks = data.getJSONArray("tasks");
                for (int i = 0; i < tasks.length(); i++) {
                    if (!tasks.getJSONObject(i).optBoolean("isDone")) open.put(tasks.getJSONObject(i));
                }
                send(exchange, 200, new JSONObject().put("tasks", open));
            } else if (host.equals("www.campus-app.example") && path.equals("/api/widget") && method.equals("GET")) {
                String zone = data.getString("scheduleTimezone");
                send(exchange, 200, new JSONObject()
                    .put("schedule", data.getJSONArray("schedule"))
                    .put("scheduleDate", data.optString("scheduleDate", LocalDate.now(ZoneId.of(zone)).toString()))
                    .put("scheduleTimezone", zone));
            } else if (host.equals("www.planner.example") && path.startsWith("/api/events/") && method.equals("PATCH")) {
                String id = path.substring("/api/events/".length());
                JSONObject change = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray tasks = data.getJSONArray("tasks");
                for (int i = 0; i < tasks.length(); i++) {
                    if (tasks.getJSONObject(i).optString("id").equals(id)) {
                        send(exchange, 200, tasks.getJSONObject(i).put("isDone", change.getBoolean("isDone")));
                        return;
                    }
                }
                send(exchange, 404, "{\"error\": \"no such task\"}");
            } else {
                send(exchange, 404, "{\"error\": \"not found\"}");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\": \"bad request\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: StubServer DATA.json KEYSTORE.p12 PASSWORD; runs until stopped. */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("Stub servers listening on 127.0.0.1:443");
    }
}
