/*
 * Runs a Request synchronously over HttpURLConnection and returns a Response on connection and IO
 * failures instead of throwing. The status is first mapped by toErrorCode, and error statuses
 * return at once. Otherwise the headers are read, along with the body when hasBody allows,
 * decrypted through middleware. Failures and bodiless replies report a status to the recovery
 * component, and the connection is disconnected in finally.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class URLExecutor {
	public URLExecutor() {
	}

	// maps an HTTP status to an internal error code, 0 when there is no error
	public static int toErrorCode(int status) {
		// getResponseCode gives -1 for a reply that is not valid HTTP. Example: 403 gives 181, 404
		// gives 182, 503 gives 186, and 200 and 302 give 0.
		if (status == -1) return 183;

		if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
			return 181;
		else if (status >= HttpURLConnection.HTTP_BAD_REQUEST && status <= 499) return 182;
		else if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR && status <= 599) return 186;
		return 0;
	}

	public Response execute(Request request) {
		// print() also calls url(), so the recovery lookup runs here and again on the next line.
		request.print();
		String url = request.url();
		HttpURLConnection connection = null;
		try {
			connection = request.method.openConnection(request);
		} catch (Exception e) {
			AlLog.e(e, "openConnection failed on io error: %s, %s", url, e.getMessage());
		}
		// Open failures are only logged; a null connection becomes no-connection code 184 and is
		// reported as 400.
		if (connection == null) {
			reportStatus(url, HttpURLConnection.HTTP_BAD_REQUEST);
			return new Response().setCode(184);
		}

		// 构造返回的结果
		Response response = new Response();
		InputStream input = null;
		try {
			int status = connection.getResponseCode();
			int errorCode = toErrorCode(status);
			// Error statuses return without headers or body, and finally still disconnects the
			// connection.
			if (errorCode != 0) {
				reportStatus(url, status);
				response.setHttpStatus(status).setCode(errorCode);
				return response;
			} else {
				// Parse the response
				// Header names are case-insensitive (a server may send "Content-type").
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (Map.Entry<String, List<String>> entry : connection.getHeaderFields()
					.entrySet()) {
					// The status line appears under a null key and is skipped. For repeated
					// headers, only the first value is kept.
					if (entry.getKey() != null) headers.put(entry.getKey(), entry.getValue()
						.get(0));
				}
				response.setHeaders(headers)
					.setHttpStatus(status);
				if (hasBody(request.method.value(), status)) {
					input = openStream(connection);
					if (input != null) {
						byte[] data = Misc.getBytesFromStream(input);
						byte[] decodeData = NetworkContext.applyDecryptMiddleware(url, headers.containsKey("Content-Type") && String.valueOf(headers.get("Content-Type"))
							.contains("xcrypt=1"), data);
						// code stays at 0, so message() gives "success". contentLength may be -1,
						// which length() handles.
						response.setData(decodeData, connection.getContentLength())
							.setSuccess(true);
					} else { // 2、正常响应但是数据流为空的情况
						// A missing stream is reported as 503 and given network-error code 183.
						reportStatus(url, HttpURLConnection.HTTP_UNAVAILABLE);
						response.setCode(183);
						return response;
					}
				} else { //3、正常响应但是没有数据的情况
					response.setCode(0)
						.setSuccess(true);
					response.print();
					reportStatus(url, status);
					return response;
				}
			}
		} catch (UnknownHostException e) {
			// UnknownHostException and SocketTimeoutException extend IOException, so they must be
			// caught before it.
			response.setCode(184);
			AlLog.e(e, "execute url failed on host error: %s, %s", url, e.getMessage());
			reportStatus(url, HttpURLConnection.HTTP_BAD_REQUEST);
		} catch (SocketTimeoutException e) {
			response.setCode(187);
			AlLog.e(e, "execute url failed on timeout error: %s, %s", url, e.getMessage());
			reportStatus(url, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		} catch (IOException e) {
			response.setCode(185);
			AlLog.e(e, "execute url failed on io error: %s, %s", url, e.getMessage());
			reportStatus(url, HttpURLConnection.HTTP_BAD_REQUEST);
		} finally {
			// connection is non-null here because the null case returned before the try.
			connection.disconnect();
			Misc.close(input);
		}
		// Reached after a body was read or after an exception was caught.
		response.print();
		return response;
	}

	public static final int HTTP_CONTINUE = 100;

	public final void reportStatus(String url, int status) {
		NetworkContext.recovery().reportHttp(url, status);
	}

	public static boolean hasBody(int method, int status) {
		// HEAD requests and 1xx, 204 and 304 replies carry no body. Example: GET with 200 gives
		// true, and GET with 204 gives false.
		return method != Method.HEAD.value() && !(HTTP_CONTINUE <= status && status < HttpURLConnection.HTTP_OK) && status != HttpURLConnection.HTTP_NO_CONTENT && status != HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	public final InputStream openStream(HttpURLConnection connection) {
		InputStream stream = null;
		try {
			// getInputStream throws for error statuses, so the error stream is used instead, and
			// it may be null.
			stream = connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			stream = connection.getErrorStream();
		}
		return stream;
	}
}
