/*
 * Starts a JDK HttpServer on loopback with an /ok and a /bad endpoint, inits AlContext with a test
 * user agent, and runs Request through its queued POST, blocking GET and raw paths against it.
 * Each handler records the request body and User-Agent so the tests can check what was sent. The
 * after-middleware list is static, so tearDown empties it for the next test.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestTest {

    /** Decides success the way the anti entities do: code 200 and a non-empty result. */
    public static class LintModel implements ResponseModel {
        /**
         * Filled by parse; the test expects neo, which sits under result, so parse is given the
         * result object rather than the whole body.
         */
        public String name;

        @Override
        public boolean isSuccess(int http, JSONObject json) {
            // /ok passes with code 200 and a result object; /bad fails, since its code is 403 and
            // its result is an empty string.
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // optString yields an empty string when the key is absent, so a result without name
            // leaves name empty, not null.
            name = json.optString("name");
        }
    }

    HttpServer server;
    String base;
    /**
     * Handlers run on the server's threads; the two lists are filled together under the lock on
     * received, so their indexes match.
     */
    final List<String> received = new ArrayList<>();
    final List<String> agents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> reply(ex, "{\"code\":200,\"message\":\"fine\",\"result\":{\"name\":\"neo\"}}"));
        server.createContext("/bad", ex -> reply(ex, "{\"code\":403,\"message\":\"denied\",\"result\":\"\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set up before any request; the user agent given here must end the User-Agent header the
        // server sees.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication())
                .sdkProgramName("test").userAgent("TheeTest/1.0"));
    }

    /**
     * Reads the whole request body before replying, then answers with the given JSON and its exact
     * byte length.
     */
    void reply(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
        synchronized (received) {
            received.add(body.toString("UTF-8"));
            agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        // Status is 200 even for /bad, so failure there comes from the lint on the body, not from
        // HTTP.
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the static middleware list so a middleware added in one test does not run in the
        // others.
        NetworkContext.afterMiddlewares.clear();
    }

    <T> AlResult<T> await(AtomicReference<AlResult<T>> ref) throws InterruptedException {
        // Polls for at most 15 seconds, idling the main looper each time so callbacks posted there
        // can run; returns null if none came.
        long end = System.currentTimeMillis() + 15000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return ref.get();
    }

    @Test
    public void queuedPostParsesModelAndRunsAfterMiddleware() throws Exception {
        final AtomicReference<String> seen = new AtomicReference<>();
        // The middleware gets the URL, headers and response body bytes; the check below expects
        // the body to be the server's JSON.
        NetworkContext.addAfterMiddleware((url, headers, body) ->
                seen.set(url + " " + new String(body, StandardCharsets.UTF_8)));
        AtomicReference<AlResult<LintModel>> ok = new AtomicReference<>();
        // The callback form queues the request and delivers the result through ok::set.
        Request.post().api(base + "/ok").body("role", "mage").execute(LintModel.class, ok::set);
        AlResult<LintModel> result = await(ok);

        assertNotNull(result);
        assertTrue(result.message(), result.success());
        assertEquals(200, result.code());
        assertEquals("neo", result.data().name);
        assertTrue(seen.get(), seen.get().startsWith(base + "/ok {\"code\":200"));
        assertTrue(received.get(0), received.get(0).startsWith("role=mage")); // Volley form-encodes the body
        assertTrue(agents.get(0), agents.get(0).endsWith(" TheeTest/1.0"));

        // A body that fails the lint comes back as a failure with the server's code and message.
        AtomicReference<AlResult<LintModel>> bad = new AtomicReference<>();
        // Sent with no body; the server ignores it and answers the failing JSON.
        Request.post().api(base + "/bad").execute(LintModel.class, bad::set);
        AlResult<LintModel> failed = await(bad);
        assertFalse(failed.success());
        // Code and message come from the server's JSON, not from the HTTP status, which was 200.
        assertEquals(403, failed.code());
        assertEquals("denied", failed.message());
    }

    @Test
    public void blockingGetGoesThroughUrlExecutor() throws Exception {
        // Without a callback, execute blocks and returns the result directly.
        AlResult<LintModel> result = Request.get().api(base + "/ok").params("q", "1").execute(LintModel.class);
        assertTrue(result.message(), result.success());
        assertEquals("neo", result.data().name);

        // Nothing listens on a port that was just released.
        int closed;
        // Binding port 0 and closing the socket yields a port that no server here listens on.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        // The raw execute returns a Response rather than a parsed model.
        Response response = Request.get().api("http://127.0.0.1:" + closed + "/ok").execute();
        assertFalse(response.success());
        // The code the failed Response carries must be one AlResult counts as a network error.
        assertTrue(new AlResult<>(response.code(), false, "").isNetworkError());
    }

    @Test
    public void aTimedOutRequestLeavesTheOthersTheirOwnTimeout() {
        // Two requests of different kinds are built directly, without queueing, just to reach
        // their retry policies.
        com.android.volley.Request<?> first = new VolleyModelRequest.InnerRequest<>(Request.post().api(base + "/ok"), LintModel.class, r -> { });
        com.android.volley.Request<?> second = new VolleyRawRequest.InnerRequest(Request.post().api(base + "/ok"), r -> { });
        int timeout = second.getTimeoutMs();
        try {
            // A retry may grow the timeout of the policy it runs on; the check below holds only if
            // the two requests do not share one policy object.
            first.getRetryPolicy().retry(new TimeoutError());
        } catch (VolleyError givenUp) { // no retries are allowed
        }
        assertEquals(timeout, second.getTimeoutMs());
    }
}
