/*
 * Tests DnsService's host rotation and URL rewriting. doRotate(from, to) disables the old host and
 * enables the new one, and registerResolver(dir) loads that state from the given folder and stores
 * it there. A second test swaps in a resolver function and a loopback HttpServer that records the
 * Host header, to check that a rewritten URL still names the original host.
 */
package com.mivaria.operate.support.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
// The JDK's HttpURLConnection drops a Host header unless sun.net.http.allowRestrictedHeaders is set
// (the pom's surefire argLine does); Android's sends it.
public class DnsServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void rotationMovesHttpDnsToTheNewHostAndIsKeptOnDisk() throws Exception {
        DnsService dns = new DnsService();
        dns.registerResolver(dir.getRoot());
        // The two rotations chain, a to b and then b to c, leaving b disabled and c enabled.
        dns.doRotate("a.example", "b.example");
        dns.doRotate("b.example", "c.example");
        assertFalse(dns.isHostEnabled("b.example"));
        assertTrue(dns.isHostEnabled("c.example"));

        // A new instance on the same folder reads the rotated state back from disk.
        DnsService again = new DnsService();
        again.registerResolver(dir.getRoot());
        assertTrue(again.isHostEnabled("c.example"));
        assertFalse(again.isHostEnabled("a.example"));
    }

    @Test
    public void enabledHostIsReachedAtItsResolvedAddressUnderItsOwnName() throws Exception {
        AtomicReference<String> hostHeader = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hostHeader.set(ex.getRequestHeaders().getFirst("Host"));
            // A 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            DnsService dns = new DnsService();
            dns.registerResolver(dir.getRoot());
            // The resolver maps api.test to loopback and any other host to null.
            dns.resolver = host -> "api.test".equals(host) ? "127.0.0.1" : null;
            // Not enabled yet: left to the system resolver.
            URL url = new URL("http://api.test:" + port + "/ping?a=1");
            // A host that has not been rotated in comes back as the same URL.
            assertEquals(url, dns.resolveURL(url));

            dns.doRotate(null, "api.test");
            // Only the host is replaced; the port, path and query stay as they were.
            assertEquals("http://127.0.0.1:" + port + "/ping?a=1", dns.resolveURL(url).toString());
            HttpURLConnection conn = (HttpURLConnection) dns.openResolvedConnection(url);
            assertEquals(204, conn.getResponseCode());
            assertEquals("api.test:" + port, hostHeader.get());
        } finally {
            server.stop(0);
        }
    }
}
