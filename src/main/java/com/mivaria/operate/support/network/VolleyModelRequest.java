/*
 * Sends a Request through the shared Volley queue and delivers a ResponseModel result to a
 * listener. InnerRequest takes its headers, form body and URL from the Request. It encrypts the
 * body and decrypts the reply through NetworkContext middleware, then parses the reply into a
 * JSONObject. deliverResponse then runs Response.toResult with the HTTP status saved during
 * parsing. toAlResult turns Volley errors into AlResult codes, and VolleyRawRequest reuses it.
 */
package com.mivaria.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyModelRequest {
	public VolleyModelRequest() {
	}

	/**
	 * Logs the error body when there is one, then maps the error type to the same codes and
	 * strings as Response.ErrorMessages, using 188 for anything else.
	 */
	public static AlResult<?> toAlResult(VolleyError error) {
		error.printStackTrace();
		NetworkResponse networkResponse = error.networkResponse;
		if (networkResponse != null) {
			// Logging failures are swallowed so that the mapping below still runs.
			try {
				String content = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
				AlLog.v("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s", networkResponse.statusCode, content.length(), error.getNetworkTimeMs(), networkResponse.headers, content);
			} catch (Exception ignored) {
			}
		} else {
			AlLog.v("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
		}

		// Order matters: in Volley, ClientError extends ServerError and NoConnectionError extends
		// NetworkError, so these subtypes are tested first.
		if (error instanceof AuthFailureError)
			return new AlResult<>(181, false, Res.string("thee_network_error_auth_failure"));
		else if (error instanceof ClientError)
			return new AlResult<>(182, false, Res.string("thee_network_error_client"));
		else if (error instanceof NoConnectionError)
			return new AlResult<>(184, false, Res.string("thee_network_error_no_connection"));
		else if (error instanceof NetworkError)
			return new AlResult<>(183, false, Res.string("thee_network_error_network"));
		else if (error instanceof ParseError)
			return new AlResult<>(185, false, Res.string("thee_network_error_parse"));
		else if (error instanceof ServerError)
			return new AlResult<>(186, false, Res.string("thee_network_error_server"));
		else if (error instanceof TimeoutError)
			return new AlResult<>(187, false, Res.string("thee_network_error_timeout"));
		else
			return new AlResult<>(188, false, Res.string("thee_network_error_normal"));
	}

	public <T extends ResponseModel> void request(Request request, Class<T> clazz, AlListener<T> listener) {
		request.print();
		// print() calls url(), and the InnerRequest constructor then calls it again.
		NetworkContext.queue.add(new InnerRequest<>(request, clazz, listener));
	}

	public static class InnerRequest<T extends ResponseModel> extends com.android.volley.Request<JSONObject> {
		public final Request request;
		public final Class<T> type;
		public final AlListener<T> listener;
		/**
		 * Set in parseNetworkResponse and read in deliverResponse, which Volley calls after
		 * parsing.
		 */
		public int statusCode;

		public InnerRequest(Request request, Class<T> type, AlListener<T> listener) {
			// request.url() is evaluated once here, so the recovery lookup and query params are
			// fixed when the request is built.
			super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The listener runs before the status is reported. Without a network response,
					// 400 is reported.
					listener.onFinished(new AlResult<>(toAlResult(error)));
					if (error.networkResponse != null) {
						NetworkContext.recovery().reportHttp(request.url, error.networkResponse.statusCode);
					} else {
						NetworkContext.recovery().reportHttp(request.url, 400);
					}
				}
			});
			this.request = request;
			this.type = type;
			this.listener = listener;
			setRetryPolicy(NetworkContext.retryPolicy());
		}

		@Override
		public synchronized void deliverResponse(JSONObject response) {
			if (listener != null) {
				@SuppressWarnings("unchecked")
				AlResult<T> result = (AlResult<T>) Response.toResult(statusCode, response, type);
				listener.onFinished(result);
			}
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			// Volley's default getBody form-encodes getParams(), which is the Request's body map,
			// before the middleware sees it.
			return NetworkContext.applyEncryptMiddleware(request.url, super.getBody());
		}

		@Override
		public Map<String, String> getHeaders() {
			// 这里的header做防御性拷贝
			return new HashMap<>(request.headers());
		}

		@Override
		public Map<String, String> getParams() {
			// Returns null when no body was set.
			return request.body();
		}

		@Override
		public com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
				// HEAD replies have no body, so an empty object is parsed in their place.
				String content;
				// 4 is Volley's HEAD method
				if (request.method() == 4) content = "{}";
				else {
					byte[] decodeData = NetworkContext.applyDecryptMiddleware(request.url, response.headers != null && response.headers.containsKey("Content-Type") && String.valueOf(response.headers.get("Content-Type"))
						.contains("xcrypt=1"), response.data);
					content = new String(decodeData, charset);
					// The after-middleware receives the decrypted bytes together with the raw
					// headers.
					NetworkContext.applyAfterMiddleware(request.url, response.headers, decodeData);
				}
				AlLog.v("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s", response.statusCode, content.length(), response.headers, content);
				statusCode = response.statusCode;
				// A reply that is not a JSON object throws JSONException and becomes a ParseError,
				// which toAlResult maps to 185.
				return com.android.volley.Response.success(new JSONObject(content), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return com.android.volley.Response.error(new ParseError(e));
			} catch (JSONException je) {
				return com.android.volley.Response.error(new ParseError(je));
			}
		}
	}

}
