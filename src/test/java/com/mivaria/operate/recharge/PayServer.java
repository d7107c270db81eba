package com.mivaria.operate.recharge;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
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
import java.util.function.Function;

/**
 * A loopback backend for the pay tests: each call's endpoint name and form body are kept, and the
 * answer comes from the test's function. ApiProvider is pointed at it.
 */
public class PayServer {
    public final HttpServer server;
    public final List<String> names = new ArrayList<>();
    public final List<Map<String, String>> bodies = new ArrayList<>();

    public PayServer(Function<Map<String, String>, String> answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                names.add(path.substring(path.lastIndexOf('/') + 1));
                bodies.add(form);
            }
            byte[] out = answer.apply(form).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
        ApiProvider.apply("http://127.0.0.1:" + server.getAddress().getPort(), "1.0");
    }

    public void stop() {
        server.stop(0);
        ApiProvider.apply(ApiProvider.DEFAULT_DOMAIN, ApiProvider.DEFAULT_VERSION);
    }

    public static <T> AlResult<T> await(AtomicReference<AlResult<T>> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return ref.get();
    }
}
