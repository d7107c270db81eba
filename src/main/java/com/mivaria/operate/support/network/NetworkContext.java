/*
 * Holds process-wide networking state in static fields: the Volley queue, a synchronous Network
 * sharing the same HTTP-DNS stack, the DNS service, domain recovery, and the crypt and after
 * middlewares. init must run before addRequest, network() or image loading, because those read the
 * fields it sets. addRequest gives each request a fresh retry policy, bodies pass through
 * applyEncryptMiddleware and applyDecryptMiddleware, and failed requests are reported to domain
 * recovery, whose restore interval can be updated.
 */
package com.mivaria.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.Volley;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.dns.DnsService;
import com.mivaria.operate.support.dns.HttpDnsUrlStack;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkContext {

  /**
   * One hour in seconds; restoreIntervalMs starts at 3,600,000 ms from it.
   */
  public static final long RESTORE_SECS = 60 * 60; // 一小时

  public static RequestQueue queue;
  public static DnsService dns;
  public static Network networkImpl;
  /**
   * Single slot: setting a new middleware replaces the previous one.
   */
  public static CryptMiddleware cryptMiddleware;

  public static DomainRecovery domainRecovery = new DomainRecovery();
  public static long restoreIntervalMs = RESTORE_SECS * 1000;
  /**
   * Run in registration order by applyAfterMiddleware; nothing here removes an entry.
   */
  public static List<AfterMiddleware> afterMiddlewares = new ArrayList<>();
  /**
   * 15,000 ms timeout with a backoff multiplier of 1. With max retries at -1, Volley's first
   * retry() call already gives up. A policy counts its request's retries and grows its timeout,
   * so each request gets a new one.
   */
  public static DefaultRetryPolicy retryPolicy() {
    return new FixedRetryPolicy(15 * 1000, -1, 1);
  }

  public static class FixedRetryPolicy extends DefaultRetryPolicy {

    public FixedRetryPolicy(int initialTimeoutMs,
                            int maxNumRetries,
                            float backoffMultiplier) {
      super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }

    @Override
    public int getCurrentTimeout() {
      final int current = super.getCurrentTimeout();
      // Replaces out-of-range values: -1 or 70,000 ms becomes 150,000 ms, while 15,000 ms passes
      // unchanged.
      if (current < 0 || current > 1024 * 64) {
        return 150000;
      }
      return current;
    }
  }

  public static void init(Context context) {
    // Only the first call builds the stack; the queue and network() share one HttpDnsUrlStack
    // instance.
    if (queue == null) {
      HttpDnsUrlStack httpDnsUrlStack = new HttpDnsUrlStack();
      networkImpl = new BasicNetwork(httpDnsUrlStack);
      queue = Volley.newRequestQueue(context, httpDnsUrlStack);
    }
    // Runs on every init, so each call resets the default HTTPS socket factory.
    trustHttpsHost();
  }

  public static void init(Context context, String[][] hosts, String[] exclusiveHosts,
                          String testingFlag, DomainRecovery.Listener listener) {
    init(context);
    // Each call registers again with the shared DomainRecovery after the base init.
    domainRecovery.register(hosts, exclusiveHosts, testingFlag, listener);
  }

  public static void setCryptMiddleware(CryptMiddleware c) {
    cryptMiddleware = c;
  }

  public static void addAfterMiddleware(AfterMiddleware middleware) {
    afterMiddlewares.add(middleware);
  }

  public static DomainRecovery recovery() {
    return domainRecovery;
  }

  public static long restoreMs() {
    return restoreIntervalMs;
  }

  public static void updateRestoreMs(long updatedSecs) {
    AlLog.v("[DomainRecovery] update restore time from online config: %s(secs)", updatedSecs);
    // Input is in seconds: 1800 gives 1,800,000 ms.
    restoreIntervalMs = updatedSecs * 1000;
  }

  public static byte[] applyDecryptMiddleware(String url, boolean encrypted, byte[] raw) {
    // Read once so the checks and calls below all use the same middleware even if the field is
    // replaced meanwhile.
    final CryptMiddleware c = cryptMiddleware;
    // Decrypts only when a middleware is set, raw is non-null, the URL is accepted and encrypted
    // is true. Expired params call onParamsExpired, and decryption still runs afterwards.
    if (c != null && raw != null && c.acceptable(url) && encrypted) {
      if (c.isParamsExpired(raw)) {
        c.onParamsExpired();
      }
      byte[] decrypted = c.decrypt(raw);
      AlLog.v("[Crypt] encrypt url: %s, raw length: %s, decrypt length: %s",
          url, raw.length, decrypted == null ? 0 : decrypted.length);
      return decrypted;
    }
    return raw;
  }

  public static Network network() {
    return networkImpl;
  }

  public static byte[] applyEncryptMiddleware(String url, byte[] raw) {
    final CryptMiddleware c = cryptMiddleware;
    // Unlike decryption, there is no encrypted flag here: any accepted URL has its body encrypted.
    if (c != null && raw != null && c.acceptable(url)) {
      byte[] cipher = c.encrypt(raw);
      AlLog.v("[Crypt] encrypt url: %s, raw length: %s, cipher length: %s", url, raw.length, cipher.length);
      return cipher;
    }
    return raw;
  }

  public static void applyAfterMiddleware(String url, Map<String, String> headers, byte[] body) {
    for(AfterMiddleware a : afterMiddlewares) {
      // Every middleware receives the same headers map and body array, so a change one makes is
      // visible to the next.
      a.handle(url, headers, body);
    }
  }

  public static DnsService dnsService() {
    // Created on first use and registered with the app's main directory; later calls reuse it.
    if (dns == null) {
      dns = new DnsService();
      dns.registerResolver(AlContext.options().mainDir());
    }
    return dns;
  }

  public static void addRequest(com.android.volley.Request<?> request) {
    // Tagging by class name lets the queue cancel all requests of one class together.
    request.setTag(request.getClass().getName());
    request.setRetryPolicy(retryPolicy());
    // Throws NullPointerException if init has not run, because queue is only set there.
    queue.add(request);
  }

  /**
   * 默认使用系统的证书校验
   */
  public static void trustHttpsHost() {
    // Use the platform's default trust managers
    try {
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Throwable e) {
      // On any failure the error is logged and the previous default socket factory stays in place.
      AlLog.e(e, "set network context error");
    }
  }
}
