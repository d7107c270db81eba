/*
 * Builds a POST with a raw byte body and custom headers, then runs it synchronously through
 * NetworkContext's shared Network instead of adding it to the request queue. execute logs the
 * request, blocks on performRequest, and turns a non-200 status or an empty body into a
 * ParseError; otherwise it packs status, bytes and headers into a Response. On the execute path,
 * deliverResponse only logs, and the error listener reports failures to domain recovery.
 */
package com.mivaria.operate.support.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends com.android.volley.Request<ByteArray> {

  /**
   * Raw POST payload returned by getBody; logRequest reads its length, so set it before execute.
   */
  public byte[] body;
  public final Map<String, String> headers = new HashMap<>();

  public ByteArrayRequest(String url) {
    super(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        AlLog.wtf("Never arrived here: onErrorResponse");
        if (error.networkResponse != null) {
          // 记录发生网络请求失败的地址
          NetworkContext.recovery().reportHttp(url, error.networkResponse.statusCode);
        } else {
          NetworkContext.recovery().reportHttp(url, 400);
        }
      }
    });
  }

  public final void logRequest() {
    if (getMethod() == com.android.volley.Request.Method.POST) {
      AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: (%s)", "POST", getUrl(), headers, body.length);
    } else {
      AlLog.v("\n%s %s\n \tHeaders:%s", getMethod(), getUrl(), headers);
    }
  }

  public ByteArrayRequest body(byte[] body) {
    this.body = body;
    return this;
  }

  public Response execute() throws VolleyError {
    logRequest();

    Response response = new Response();
    // Blocks the calling thread until the network returns and needs NetworkContext.init to have
    // set network(); transport errors surface as VolleyError.
    NetworkResponse networkResponse = NetworkContext.network().performRequest(this);

    byte[] bytes = networkResponse.data;
    // A 204, or a 200 with zero bytes, both fail here, so callers only ever get a non-empty 200
    // body.
    if (networkResponse.statusCode != 200 || bytes.length <= 0) {
      throw new ParseError(networkResponse);
    }
    response.setCode(200).setSuccess(true);

    response.setCode(networkResponse.statusCode).setHttpStatus(networkResponse.statusCode)
        .setData(bytes, bytes.length).setHeaders(networkResponse.headers);

    AlLog.v("\nResponse: %s, \n\tContent-length: (%s) \n\tHeaders:%s \n\tBody: (%s)",
        response.status(), bytes.length, response.headers(), bytes.length);

    return response;
  }

  @Override
  public byte[] getBody() {
    return body;
  }

  @Override
  public Map<String, String> getHeaders() {
    return headers;
  }

  public ByteArrayRequest header(String key, String value) {
    // A later call with the same key replaces the earlier value; this is the map getHeaders hands
    // to the network.
    headers.put(key, value);
    return this;
  }

  @Override
  public com.android.volley.Response<ByteArray> parseNetworkResponse(NetworkResponse response) {
    // Wraps the bytes and derives a cache entry from the response headers; only reached when the
    // request goes through a queue.
    return com.android.volley.Response.success(new ByteArray(response.data),
        HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  public void deliverResponse(ByteArray response) {
    AlLog.wtf("Never arrived here: deliverResponse");
  }
}
