/*
 * Sends trace events to the fixed stat URL as a Volley POST with a JSON body. send wraps the given
 * objects as {"Msgs": {<report key>: {"onekey_report": [objs...]}}}, takes the key from
 * LoginContext, and queues the request through NetworkContext. The response is only logged in
 * deliverResponse, and failures are only printed by the error listener.
 */
package com.mivaria.operate.account.onekey.report;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReport extends Request<String> {

    public static final String encoding = "utf-8";

    public static final String url = "https://stat.example/trace/com.example.qlogin/1.0/android/";

    public final JSONObject body;

    public EventReport(JSONObject body) {
        super(Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        this.body = body;
    }

    public static void send(JSONObject... objs) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < objs.length; i++) {
                // Objects keep their argument order as array indices; calling with no arguments
                // sends an empty array.
                array.put(i, objs[i]);
            }
            JSONObject oe = new JSONObject().put("onekey_report", array);
            // The report key from LoginContext becomes a property name. A null key makes put throw
            // JSONException, so the catch below drops the whole batch.
            JSONObject msgs = new JSONObject().put(LoginContext.getInstance().getReportKey(), oe);
            JSONObject json = new JSONObject().put("Msgs", msgs);
            NetworkContext.addRequest(new EventReport(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getBody() {
        try {
            // The body is the JSON text encoded as UTF-8; a null body sends no body.
            return body != null ? body.toString().getBytes(encoding) : null;
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, encoding);
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The JSON content type and the shared user agent from Headers go with every report.
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", Headers.userAgent());
        return headers;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String jsonString;
        try {
            // Decodes with the charset named in the response headers; if that charset is
            // unsupported, it falls back to the platform default charset.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            jsonString = new String(response.data);
        }
        return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(String response) {
        // The result is only logged: the request URL, the body sent and the raw response text.
        AlLog.v("****** [report event] %s", url);
        AlLog.v("****** [report event] %s", String.valueOf(body));
        AlLog.v("****** [report event] %s", response);
    }

}
