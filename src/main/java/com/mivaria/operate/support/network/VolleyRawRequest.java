/*
 * Queues a Request on Volley and delivers the whole reply as a Response instead of a parsed model.
 * Headers, body and middleware handling match VolleyModelRequest, and Volley errors are mapped
 * through its toAlResult. Here Response.code holds the HTTP status, unlike the internal error code
 * URLExecutor stores there.
 */
package com.mivaria.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

public class VolleyRawRequest {
	public VolleyRawRequest() {

	}

	public void request(Request request, AlListener<Response> listener) {
		request.print();
		// print() applies the recovery lookup through url() before the constructor calls url()
		// again.
		NetworkContext.queue.add(new InnerRequest(request, listener));
	}

	public static class InnerRequest extends com.android.volley.Request<Response> {
		public final Request request;
		public final AlListener<Response> listener;

		public InnerRequest(Request request, AlListener<Response> l) {
			super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					l.onFinished(new AlResult<>(VolleyModelRequest.toAlResult(error)));
					if (error.networkResponse != null) {
						// Without a network response, 400 is reported.
						NetworkContext.recovery().reportHttp(request.url, error.networkResponse.statusCode);
					} else {
						NetworkContext.recovery().reportHttp(request.url, 400);
					}
				}
			});
			this.request = request;
			this.listener = l;
			setRetryPolicy(NetworkContext.retryPolicy());
		}

		@Override
		public synchronized void deliverResponse(Response response) {
			// Only status 200 counts as success. Any other status that reaches here is delivered
			// as AlResult.BAD along with the Response.
			AlResult<Response> result = response.success() ? new AlResult<>(AlResult.OK, response) : new AlResult<>(AlResult.BAD, response);
			listener.onFinished(result);
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			return NetworkContext.applyEncryptMiddleware(request.url, super.getBody());
		}

		@Override
		public Map<String, String> getHeaders() {
			// 这里的header做防御性拷贝
			return new HashMap<>(request.headers());
		}

		@Override
		public Map<String, String> getParams() {
			return request.body();
		}

		@Override
		public com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse response) {
			Response result = new Response();
			// The body is decrypted when Content-Type contains xcrypt=1, and the after-middleware
			// sees the decrypted bytes.
			byte[] decodeData = NetworkContext.applyDecryptMiddleware(request.url, response.headers != null && response.headers.containsKey("Content-Type") && String.valueOf(response.headers.get("Content-Type"))
				.contains("xcrypt=1"), response.data);
			NetworkContext.applyAfterMiddleware(request.url, response.headers, decodeData);
			// code is the HTTP status here, and contentLength is the decrypted length, so length()
			// equals data.length.
			result.setCode(response.statusCode)
				.setSuccess(response.statusCode == 200)
				.setHeaders(response.headers)
				.setData(decodeData, decodeData.length);
			result.print();
			return com.android.volley.Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}
