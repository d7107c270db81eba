/*
 * Opens HttpURLConnections for GET, HEAD and POST, and value() maps each constant to Volley's
 * method code. Every connection goes through openConnection(URL, headers): the URL is rewritten by
 * the HTTP-DNS service, the caller's headers are applied, and the Host header is pinned to the
 * original host. POST also encodes the request's parameter map as a form body, passes it through
 * the encrypt middleware and writes it out. encodeParameters and joinParams are static helpers for
 * form and query strings.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public enum Method {
  GET("GET") {
    @Override
    public HttpURLConnection openConnection(Request request) throws IOException {
      return openConnectionWith(request);
    }

    @Override
    public int value() {
      return com.android.volley.Request.Method.GET;
    }
  },
  HEAD("HEAD") {
    @Override
    public HttpURLConnection openConnection(Request request) throws IOException {
      return openConnectionWith(request);
    }

    @Override
    public int value() {
      return com.android.volley.Request.Method.HEAD;
    }
  },
  POST("POST") {
    @Override
    public HttpURLConnection openConnection(Request request) throws IOException {
      // Unlike GET and HEAD, the body is written here, so the caller gets a connection whose
      // output stream is already written and closed.
      HttpURLConnection con = openConnection(new URL(request.url()), request.headers.getHeaderMap());
      addBody(con, request.getContentType(), getBody(request));
      return con;
    }

    @Override
    public int value() {
      return com.android.volley.Request.Method.POST;
    }

    public void addBody(HttpURLConnection con, String contentType, byte[] body) throws IOException {
      con.setDoOutput(true);
      // A Content-Type given in the request headers takes precedence over the request's own
      // content type.
      if (!con.getRequestProperties().containsKey("Content-Type")) {
        con.setRequestProperty("Content-Type", contentType);
      }

      DataOutputStream os = new DataOutputStream(con.getOutputStream());
      os.write(body);
      os.close();
    }

    /**
     * Returns the body content.
     */
    public byte[] getBody(Request request) throws UnsupportedEncodingException {
      Map<String, String> params = request.body;
      // Null or empty params give an empty body and skip encryption; otherwise {a=1} becomes
      // "a=1", is turned into UTF-8 bytes, then encrypted if the middleware accepts the URL.
      if (params != null && !params.isEmpty()) {
        String raw = encodeParameters(params);
        return NetworkContext.applyEncryptMiddleware(request.url, raw.getBytes("UTF-8"));
      }
      return new byte[0];
    }
  };

  final String name;

  Method(String name) {
    this.name = name;
  }

  public abstract int value();

  private HttpURLConnection createConnection(URL url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    // Copies the JVM-wide redirect default onto this connection explicitly.
    con.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
    return con;
  }

  public HttpURLConnection openConnectionWith(Request request) throws IOException {
    return openConnection(new URL(request.url()), request.headers.getHeaderMap());
  }

  public abstract HttpURLConnection openConnection(Request request) throws IOException;

  public HttpURLConnection openConnection(URL url, Map<String, String> headers) throws IOException {
    HttpURLConnection con;
    // Connects to the resolved URL, while the original URL is kept below for the certificate check
    // and the Host header.
    URL resolvedUrl = NetworkContext.dnsService().resolveURL(url);

    AlLog.v("[HTTP-DNS] origin: %s, resolved: %s", url, resolvedUrl);
    if (resolvedUrl.getProtocol().equalsIgnoreCase("HTTPS")) { //Https请求
      HttpsURLConnection https = (HttpsURLConnection) resolvedUrl.openConnection();
      final String originHost = url.getHost();
      // Certificates are verified against the original host name rather than the host actually
      // connected to, so a resolved address still validates against the name requested.
      https.setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
          return HttpsURLConnection.getDefaultHostnameVerifier().verify(originHost, session);
        }
      });
      con = https;
    } else { //HTTP请求
      con = createConnection(resolvedUrl);
    }
    if (headers != null && !headers.isEmpty()) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        // Entries with null or empty keys are skipped; values are passed through as given.
        if (!TextUtils.isEmpty(entry.getKey())) {
          con.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
    }
    // Set after the caller's headers, so it overrides any Host they supplied.
    con.setRequestProperty("Host", url.getHost());
    // Asks the server for an uncompressed body.
    con.setRequestProperty("Accept-Encoding", "identity");

    con.setRequestMethod(name);
    // Connect and read each time out after 45,000 ms.
    con.setConnectTimeout(45 * 1000);
    con.setReadTimeout(45 * 1000);
    con.setUseCaches(false);
    con.setDoInput(true);

    return con;
  }

  public static String encodeParameters(Map<String, String> params) {
    StringBuilder encodedParams = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String k = entry.getKey();
      String v = entry.getValue();
      // Entries with a null key or value are dropped; {a=1, q=x y} gives "a=1&q=x+y", in the map's
      // iteration order.
      if (k != null && v != null) {
        if (encodedParams.length() != 0)
          encodedParams.append('&');
        try {
          encodedParams.append(URLEncoder.encode(k, "UTF-8"));
          encodedParams.append('=');
          encodedParams.append(URLEncoder.encode(v, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
          // Falls back to the unencoded pair; UTF-8 is a standard charset, so this branch is not
          // expected to run.
          encodedParams.append(k).append("=").append(v);
        }
      }
    }
    return encodedParams.toString();
  }

  public static String joinParams(String url, Map<String, String> params) {
    StringBuilder sb;
    sb = new StringBuilder(
        TextUtils.isEmpty(url) ? "" : url);
    if (params != null && !params.isEmpty()) {
      if (url.indexOf('?') == -1) {
        sb.append("?").append(encodeParameters(params));
      } else {
        if (url.endsWith("&")) {
          sb.append(encodeParameters(params));
        } else {
          sb.append("&").append(encodeParameters(params));
        }
      }
    }
    return sb.toString();
  }

}
