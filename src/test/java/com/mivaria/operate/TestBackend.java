/*
 * Runs an in-process HTTP server on the loopback interface that records every request into four
 * parallel lists and answers with whatever the current answer function returns. start builds the
 * single shared instance on first use, clears its records under the instance's lock, and swaps in
 * the new answer. It then rebuilds the SDK's request queue and resets the context, options and API
 * base URL so the code under test sends here. Tests poll with await, which keeps draining the
 * Robolectric main looper until a condition holds or 15 seconds pass, and read what was sent
 * through body or the lists.
 */
package com.mivaria.operate;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.NetworkContext;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

/**
 * A loopback backend for the account and pay tests: each call's endpoint name, method, MTOKEN header and form body are
 * kept, and the answer comes from the test's function of (name, form). ApiProvider is pointed at it and the game
 * id is "g1". One server serves every test of the run (start), as the login model keeps its URLs from the first
 * use.
 */
public class TestBackend {
    /**
     * Bound to port 0, so the system picks a free port, and url reads that port back.
     */
    public final HttpServer server;
    /**
     * Parallel lists in arrival order: the same index in names, methods, tokens and bodies
     * describes one request.
     */
    public final List<String> names = new ArrayList<>();
    public final List<String> methods = new ArrayList<>();
    /**
     * Holds null for a request that carried no MTOKEN header, since Headers.getFirst gives null
     * then.
     */
    public final List<String> tokens = new ArrayList<>();
    public final List<Map<String, String>> bodies = new ArrayList<>();

    /**
     * Created once and never replaced, so the server and its port last for the whole test run.
     */
    static TestBackend shared;
    /**
     * Volatile because start writes it on the test thread while the server thread reads it for
     * each request.
     */
    volatile BiFunction<String, Map<String, String>, String> answer;

    public static synchronized TestBackend start(BiFunction<String, Map<String, String>, String> answer) throws Exception {
        if (shared == null) shared = new TestBackend();
        // The same monitor the handler takes with synchronized (this) and that body takes, so
        // clearing never interleaves with a request being recorded.
        synchronized (shared) {
            shared.names.clear();
            shared.methods.clear();
            shared.tokens.clear();
            shared.bodies.clear();
        }
        shared.answer = answer;
        guardNetwork();
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
        TheeOperate.setOptions(new TheeOptions.Builder(RuntimeEnvironment.getApplication()).setGameId("g1").build());
        ApiProvider.apply(shared.url(""), "1.0");
        return shared;
    }

    TestBackend() throws Exception {
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so each endpoint reaches this one handler.
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
            Map<String, String> form = new HashMap<>();
            // Splits on '&' and each pair at its first '=', URL-decoding both sides.
            // "a=1&b&=2&c=x%3Dy" gives {a=1, c=x=y}, because pairs with no '=' or with '=' first
            // are dropped. A repeated key keeps its last value, and an empty GET body gives an
            // empty map.
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String path = ex.getRequestURI().getPath();
            // Keeps the last segment only, so "/onekey/phone-login" is recorded as "phone-login";
            // getPath leaves out any query string.
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                names.add(name);
                methods.add(ex.getRequestMethod());
                tokens.add(ex.getRequestHeaders().getFirst("MTOKEN"));
                bodies.add(form);
            }
            // The answer is computed outside the lock, on the server's thread.
            byte[] out = answer.apply(name, form).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            // The length is the UTF-8 byte count, not the string length; an empty answer gives 0,
            // which HttpExchange treats as a chunked body.
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            // Closing the body stream completes the exchange.
            os.close();
        });
        server.start();
    }

    /**
     * The SDK's request queue, but refusing every host other than the loopback (the one-key module reports its
     * events to a fixed outside address).
     */
    public static void guardNetwork() {
        // Stops the previous queue so its dispatcher threads don't run alongside the new one.
        if (NetworkContext.queue != null) NetworkContext.queue.stop();
        NetworkContext.queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // Throwing here fails the request before any socket is opened to another host.
                if (!"127.0.0.1".equals(url.getHost()) && !"localhost".equals(url.getHost())) throw new IOException("tests call the loopback only: " + url);
                return super.createConnection(url);
            }
        });
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized Map<String, String> body(String name) {
        // lastIndexOf picks the most recent call of that name; the result is null when the name
        // was never called.
        int i = names.lastIndexOf(name);
        return i < 0 ? null : bodies.get(i);
    }

    /** Points ApiProvider back at its default; the server stays for the next test. */
    public void stop() {
        ApiProvider.apply(ApiProvider.DEFAULT_DOMAIN, ApiProvider.DEFAULT_VERSION);
    }

    /**
     * Returns null when 15 seconds pass with no result, because the polling await below ends
     * without throwing.
     */
    public static <T> AlResult<T> await(AtomicReference<AlResult<T>> ref) throws InterruptedException {
        await(() -> ref.get() != null);
        return ref.get();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline of 15000 ms from the moment of the call.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs whatever the code under test has posted to the main looper, such as callbacks
            // delivered there, which otherwise would not run in the test.
            ShadowLooper.idleMainLooper();
            // The 10 ms pause gives the server and network threads time to progress between
            // checks.
            Thread.sleep(10);
        }
    }
}
