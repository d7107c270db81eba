package com.mivaria.operate.support.dns;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Resolves hosts for requests of the SDK. Only hosts that domain recovery has switched HTTP-DNS
 * on for (see doRotate) are resolved here; their URLs get the resolved address in place of the
 * host, and the connection still sends the original Host and checks the certificate against it.
 * Every other URL is left to the system resolver unchanged. The set of enabled hosts is kept in
 * a file under the SDK's main directory.
 */
public class DnsService {

    public static final String FILE_NAME = "http_dns.properties";
    /** Resolved addresses are reused for this long. */
    public static final long TTL_MS = 10 * 60 * 1000;

    /**
     * Keys are the enabled hosts. Each value is the time in milliseconds when doRotate enabled it.
     */
    public final Properties enabledHosts = new Properties();
    /**
     * A concurrent map because lookup runs without the object lock.
     */
    public final Map<String, Entry> cache = new ConcurrentHashMap<>();
    public Resolver resolver = new Resolver() {
        @Override
        public String resolve(String host) throws IOException {
            return InetAddress.getByName(host).getHostAddress();
        }
    };
    public File store;

    /**
     * Looks up one host name; replaceable so a different lookup can be plugged in.
     */
    public interface Resolver {
        String resolve(String host) throws IOException;
    }

    public static class Entry {
        public final String address;
        public final long expiresAt;

        public Entry(String address, long expiresAt) {
            this.address = address;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Uses dir to keep the enabled hosts, loading what an earlier run saved.
     */
    public synchronized void registerResolver(File dir) {
        // Until this runs, store is null and doRotate changes are only kept in memory.
        store = new File(dir, FILE_NAME);
        if (store.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(store);
                enabledHosts.load(in);
            } catch (IOException e) {
                AlLog.e(e, "[HTTP-DNS] load %s failed", store);
            } finally {
                close(in);
            }
        }
    }

    public boolean isHostEnabled(String host) {
        // The null check is needed because Properties is a Hashtable, whose containsKey throws on
        // null.
        return host != null && enabledHosts.containsKey(host);
    }

    /**
     * Domain recovery moved from oldDomain to newDomain: HTTP-DNS goes with it.
     */
    public synchronized void doRotate(String oldDomain, String newDomain) {
        if (oldDomain != null) {
            enabledHosts.remove(oldDomain);
            // The cached address is dropped along with the host, so nothing of the old domain is
            // left behind.
            cache.remove(oldDomain);
        }
        if (newDomain != null) {
            enabledHosts.setProperty(newDomain, String.valueOf(System.currentTimeMillis()));
        }
        // Rewrites the whole file on every rotate.
        save();
    }

    /**
     * The address for an enabled host, or null when the host is not enabled or cannot be
     * resolved (the caller then keeps the host name).
     */
    public String lookup(String host) {
        if (!isHostEnabled(host)) {
            return null;
        }
        Entry entry = cache.get(host);
        long now = System.currentTimeMillis();
        // An expired entry is not removed; it is replaced by the next successful resolve.
        if (entry != null && entry.expiresAt > now) {
            return entry.address;
        }
        try {
            String address = resolver.resolve(host);
            // A null address is not cached, so the next lookup tries the resolver again.
            if (address != null) {
                cache.put(host, new Entry(address, now + TTL_MS));
            }
            return address;
        } catch (IOException e) {
            AlLog.w("[HTTP-DNS] resolve %s failed: %s", host, e.getMessage());
            return null;
        }
    }

    public URL resolveURL(URL url) {
        String address = lookup(url.getHost());
        // If the resolver hands back the host itself (for example, a literal IP), the URL is not
        // rewritten.
        if (address == null || address.equals(url.getHost())) {
            return url;
        }
        // An IPv6 literal needs brackets in a URL: 2001:db8::1 becomes [2001:db8::1].
        if (address.indexOf(':') >= 0) {
            address = "[" + address + "]";
        }
        try {
            // Port -1 keeps the protocol's default port. getFile carries the path and query.
            return new URL(url.getProtocol(), address, url.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Opens a connection to the resolved address that still names the original host.
     */
    public URLConnection openResolvedConnection(URL url) throws IOException {
        URL resolved = resolveURL(url);
        URLConnection connection = resolved.openConnection();
        // resolveURL returns the same object when nothing was rewritten, so identity tells whether
        // the Host header and verifier are needed.
        if (resolved != url) {
            final String originHost = url.getHost();
            // The port goes into Host only when the URL names one, e.g. "example.com:8443".
            connection.setRequestProperty("Host", url.getPort() == -1 ? originHost : originHost + ":" + url.getPort());
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The session is checked against the original host, because the hostname
                        // passed in is the resolved address.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(originHost, session);
                    }
                });
            }
            if (connection instanceof HttpURLConnection) {
                // A redirect would be followed to the address, not to the host.
                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            }
        }
        return connection;
    }

    private void save() {
        if (store == null) {
            return;
        }
        OutputStream out = null;
        try {
            File parent = store.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(store);
            // Writes the full set of hosts, replacing the previous file.
            enabledHosts.store(out, "HTTP-DNS hosts");
        } catch (IOException e) {
            AlLog.e(e, "[HTTP-DNS] save %s failed", store);
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
