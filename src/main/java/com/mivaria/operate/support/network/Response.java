/*
 * Holds the outcome of one request (bytes, headers, HTTP status and a code) and turns it into
 * text, JSON or a parsed model. Callers fill it through chained setters. success() gates json(),
 * and interpret() passes that JSON with the HTTP status to toResult, where the ResponseModel
 * decides success and parses the payload. message() uses ErrorMessages to turn a non-zero code
 * into a string resource.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	/**
	 * Maps the internal error codes set by the executors to string resource ids. message() falls
	 * back to the generic error string for any code not listed here.
	 */
	public static final ChainedMap<Integer, Integer> ErrorMessages = new ChainedMap<Integer, Integer>()
		.chain(181, Res.string("thee_network_error_auth_failure"))
		.chain(182, Res.string("thee_network_error_client"))
		.chain(184, Res.string("thee_network_error_no_connection"))
		.chain(183, Res.string("thee_network_error_network"))
		.chain(185, Res.string("thee_network_error_parse"))
		.chain(186, Res.string("thee_network_error_server"))
		.chain(187, Res.string("thee_network_error_timeout"));

	public int code;
	public int httpStatus;
	public Map<String, String> headers;
	public byte[] data;
	public long contentLength;
	public boolean success = false;

	public Response() {
		contentLength = 0;
		// data starts empty instead of null, so length() and print() work before setData is
		// called.
		data = new byte[0];
	}

	public Response setCode(int code) {
		this.code = code;
		return this;
	}

	public Response setHttpStatus(int status) {
		this.httpStatus = status;
		return this;
	}

	public final int code() {
		return code;
	}

	public String content() {
		try {
			// Returns null when data is null or when the charset taken from Content-Type is not
			// supported.
			if (data != null) return new String(data, getCharset());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final byte[] data() {
		return this.data;
	}

	public final Map<String, String> headers() {
		return headers;
	}

	public <T extends ResponseModel> AlResult<T> interpret(Class<T> clazz) {
		return toResult(this.httpStatus, json(), clazz);
	}

	public JSONObject json() {
		JSONObject result = null;
		// Stays null unless success is set, and also when the body is not a JSON object.
		if (success()) {
			try {
				result = new JSONObject(this.content());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public final long length() {
		// A length of -1 means it was unknown, as HttpURLConnection.getContentLength reports, so
		// the actual byte count is used instead.
		return contentLength == -1 ? this.data.length : contentLength;
	}

	public String message() {
		int value = this.code;
		if (value == 0) return "success";
		else {
			int id = ErrorMessages.opt(value, Res.string("thee_network_error_normal"));
			return AlContext.appContext().getString(id);
		}
	}

	public void print() {
		if (getContentType().contains("image")) {
			AlLog.v("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s", code, contentLength, this.data.length, headers);
		} else AlLog.v("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s", code, contentLength, this.data.length, headers, content());
	}

	public int status() {
		return httpStatus;
	}

	public boolean success() {
		return success;
	}

	@Override
	public String toString() {
		return "Response{" +
			"mStatusCode=" + code +
			", mHeaders=" + headers +
			", mContentLength=" + contentLength +
			'}';
	}

	public Response setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public final String getContentType() {
		String value = null;
		// Labeled block: the break keeps a non-empty header value, and otherwise control falls
		// through to "", so the method never returns null.
		headers: {
			if (this.headers != null) {
				value = this.headers.get("Content-Type");
				if (!TextUtils.isEmpty(value)) {
					break headers;
				}
			}
			value = "";
		}
		return value;
	}

	public Response setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	public Response setData(byte[] data, long contentLength) {
		this.data = data;
		this.contentLength = contentLength;
		return this;
	}

	public static <T extends ResponseModel> AlResult<T> toResult(int http, JSONObject json, Class<T> clazz) {
		// Example: {"code":0,"message":"ok","result":{...}} with isSuccess true parses the result
		// object and gives (0, true, "ok", model). Without a "result" object, the whole JSON is
		// parsed instead.
		T model = Reflect.newInstance(clazz);
		if (model == null || json == null) {
			// A model that cannot be created and a missing JSON body both yield code 188 with the
			// parse-error string.
			return new AlResult<>(188, false, Res.string("thee_network_error_parse"));
		} else {
			int parsedCode;
			boolean success;
			String message;
			if (model.isSuccess(http, json)) {
				JSONObject result = json.optJSONObject("result");
				model.parse(result == null ? json : result);
				parsedCode = json.optInt("code");
				success = true;
				message = json.optString("message", "success");
			} else {
				message = json.optString("message", Res.getString(Res.string("thee_network_error_normal")));
				// isNull is true for a missing or JSON-null code, so 188 is used in those cases;
				// otherwise optInt's value is used.
				parsedCode = json.isNull("code") ? 188 : json.optInt("code");
				success = false;
			}
			if (success) return new AlResult<>(parsedCode, true, message, model);
			return new AlResult<>(parsedCode, false, message);
		}
	}

	public String getCharset() {
		String contentType = getContentType();
		if (!(contentType == null || TextUtils.isEmpty(contentType))) {
			String[] params = contentType.split(";");
			// Starts at 1 to skip the media type. Example: "text/html; charset=GBK" gives GBK. The
			// key match is case-sensitive, and the result falls back to UTF-8.
			for (int i = 1; i < params.length; i++) {
				String[] pair = params[i].trim()
					.split("=");
				if (pair.length == 2 && pair[0].equals("charset")) return pair[1];
			}
		}
		return "UTF-8";
	}
}
