/*
 * Stand-in for the game SDK's server (the host behind com.ss.union.login.sdk.LoginUrls): a small
 * in-process HTTP server (JDK com.sun.net.httpserver) on a free 127.0.0.1 port, started by tests and
 * by the start command. start() sets the system properties ss.sdk.host and ss.pay.host (the billing
 * server), which LoginUrls reads, so it must run before LoginUrls is loaded. This class holds the
 * plumbing (routing, parameter parsing, error replies) and the announcement, config, event and
 * play-time endpoints; AccountEndpoints and PayEndpoints register the account and pay endpoints.
 * Everything is kept in memory.
 */
package com.ss.union.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class SdkServer {

    /** One endpoint: gets the query and form parameters merged, returns the JSON body of an HTTP 200 reply. */
    public interface Endpoint {
        String handle(Map<String, String> params) throws Exception;
    }

    private static SdkServer running;

    private final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
    private final AtomicLong logIds = new AtomicLong(System.currentTimeMillis());
    private final HttpServer server;

    /** Served by ANNOUNCE_URL, in order; tests add to it. */
    public final List<JSONObject> announcements = new CopyOnWriteArrayList<JSONObject>();
    /** The parameters of every EVENT_URL and PLAY_TIME_URL post, in order. */
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<Map<String, String>>();
    public final AccountEndpoints accounts;
    public final PayEndpoints pay;

    /** Starts the server once per class loader and points ss.sdk.host and ss.pay.host at it; later calls return the running one. */
    public static synchronized SdkServer start() {
        if (running == null) {
            try {
                running = new SdkServer();
            } catch (IOException e) {
                throw new IllegalStateException("SdkServer could not start", e);
            }
            System.setProperty("ss.sdk.host", running.baseUrl());
            System.setProperty("ss.pay.host", running.baseUrl());
            System.out.println("SdkServer: listening on " + running.baseUrl());
        }
        return running;
    }

    private SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SdkServer");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });

        route("/game_sdk/announce", this::announce);
        route("/game_sdk/config", this::config);
        route("/game_sdk/event", this::record);
        route("/game_sdk/play_time", this::record);
        accounts = new AccountEndpoints(this);
        pay = new PayEndpoints(this);

        // The dispatcher thread takes its daemon flag from the thread that starts the server:
        // starting from a daemon thread keeps the server from holding the JVM open.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        }, "SdkServer-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** "http://127.0.0.1:PORT", the value of ss.sdk.host. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Registers an endpoint; {@code path} is the part after LoginUrls.HOST, e.g. "/game_sdk/account/login". */
    public void route(String path, Endpoint e) {
        routes.put(path, e);
    }

    /** {"message":"success","data":data}. */
    public static String success(JSONObject data) {
        try {
            JSONObject reply = new JSONObject().put("message", "success");
            if (data != null) {
                reply.put("data", data);
            }
            return reply.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"message":"error","data":{"error_code":code,"description":description}} (served with HTTP 200). */
    public static String refusal(int code, String description) {
        try {
            return new JSONObject().put("message", "error")
                    .put("data", new JSONObject().put("error_code", code).put("description", description))
                    .toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- endpoints of this class

    private String announce(Map<String, String> params) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject a : announcements) {
            list.put(a);
        }
        return success(new JSONObject().put("announcements", list));
    }

    private String config(Map<String, String> params) throws Exception {
        return success(new JSONObject().put("play_time_record", true));
    }

    private String record(Map<String, String> params) {
        events.add(Collections.unmodifiableMap(params));
        return success(null);
    }

    // ---- plumbing

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            System.out.println("SdkServer: " + exchange.getRequestMethod() + " " + path);
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
            }
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                status = 404;
                body = errorBody(404);
            } else {
                body = endpoint.handle(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = errorBody(500);
        }
        byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private String errorBody(int code) {
        try {
            return new JSONObject().put("error_code", code).put("log_id", "stub" + logIds.incrementAndGet()).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the pairs of an x-www-form-urlencoded string (UTF-8) to {@code into}. */
    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
