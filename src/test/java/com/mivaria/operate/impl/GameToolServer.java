package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.DLLProvider;
import com.mivaria.operate.support.AlContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test support, not a test: a loopback server for the game-tool APIs (tool-conf, tool-saveScheme) and the host
 * provider the impl talks to. Started once per JVM, because the impl copies the API base into static finals.
 */
public class GameToolServer {

    public static GameToolServer instance;

    public final HttpServer server;
    public final String base;
    /** saved schemes by id, in the order they were saved */
    public final Map<Integer, JSONObject> schemes = new LinkedHashMap<>();
    public Activity activity;

    public static synchronized GameToolServer start(Activity activity) throws Exception {
        if (instance == null) {
            instance = new GameToolServer();
        }
        instance.activity = activity;
        AlContext.init(new AlContext.Options(activity.getApplication()).sdkProgramName("test").userAgent("TheeTest/1.0"));
        DLLImplApk.singleton().setProvider(instance.new Provider());
        return instance;
    }

    GameToolServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stk/sdk/v1.0/tool-conf", ex -> handle(ex, () -> {
            JSONArray list = new JSONArray();
            synchronized (schemes) {
                for (JSONObject scheme : schemes.values()) list.put(scheme);
            }
            return ok(new JSONObject().put("clicker", new JSONObject().put("switched", true).put("schemes", list)));
        }));
        server.createContext("/stk/sdk/v1.0/tool-saveScheme", ex -> handle(ex, () -> {
            Map<String, String> form = form(ex);
            JSONObject scheme = new JSONObject(form.get("scheme"));
            int id;
            synchronized (schemes) {
                id = form.containsKey("id") ? Integer.parseInt(form.get("id")) : 100 + schemes.size();
                scheme.put("id", id);
                schemes.put(id, scheme);
            }
            return ok(new JSONObject().put("id", id));
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/stk/sdk/v1.0/";
    }

    interface Answer {
        JSONObject answer() throws Exception;
    }

    static void handle(HttpExchange ex, Answer answer) throws java.io.IOException {
        try {
            reply(ex, answer.answer());
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    static JSONObject ok(JSONObject result) throws org.json.JSONException {
        return new JSONObject().put("code", 0).put("message", "ok").put("result", result);
    }

    static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
        Map<String, String> map = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static void reply(HttpExchange ex, JSONObject json) throws java.io.IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The host side as the impl sees it, pointed at this server and the test's activity. */
    public class Provider extends DLLProvider {
        @Override
        public String apiStk() {
            return base;
        }

        @Override
        public HashMap<String, String> devBody() {
            HashMap<String, String> body = new HashMap<>();
            body.put("device", "{\"DEVICE_IDENTIFIER\":\"test\"}");
            return body;
        }

        @Override
        public String getToken() {
            return "tok";
        }

        @Override
        public Activity gameActivity() {
            return activity;
        }

        @Override
        public void fabReset(String url) {
        }
    }
}
