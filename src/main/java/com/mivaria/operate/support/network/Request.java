/*
 * Builds an HTTP request by chained calls: the method is fixed at construction, then the url,
 * query params, form body and headers are gathered, with the param and body maps created on first
 * use. The request runs in one of two ways. It can run synchronously through URLExecutor, giving a
 * Response or a model parsed from its JSON. It can also be queued on Volley through
 * VolleyRawRequest or VolleyModelRequest with a listener. Each of these paths reads url(), so the
 * recovery lookup and query joining happen there.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Request {

	// default connect timeout
	public static final int TIMEOUT_CONNECTION = 45000;
	// default read timeout
	public static final int TIMEOUT_READ_STREAM = 45000;

	public final Method method;

	public Map<String, String> body;

	public Map<String, String> params;

	public final Headers headers;

	public String url;

	public boolean recoverable = true;

	public Request(Method method) {
		this.method = method;
		headers = Headers.create();
	}

	/**
	 * Creates the map when it is null and returns it, so callers must store the result. An empty
	 * key is skipped, and a null or empty value is stored as "". Example: (null, "a", null)
	 * returns a new map {a=""}.
	 */
	public static Map<String, String> putIfNotEmpty(Map<String, String> map, String key, String value) {
		if (map == null) map = new HashMap<>();
		if (!TextUtils.isEmpty(key)) {
			map.put(key, TextUtils.isEmpty(value) ? "" : value);
		}
		return map;
	}

	public static Request get() {
		return new Request(Method.GET);
	}

	public static Request head() {
		return new Request(Method.HEAD);
	}

	public static Request post() {
		return new Request(Method.POST);
	}

	public Request api(String api) {
		this.url = api;
		return this;
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	public Request body(String key, String value) {
		// Unlike params(key, value), a null value is dropped here instead of being stored as "",
		// while an empty string is still stored.
		if (!TextUtils.isEmpty(key) && value != null) body = putIfNotEmpty(body, key, value);
		return this;
	}

	/**
	 * Queues the request on Volley with a listener that ignores the result.
	 */
	public void commit() {
		this.execute(new AlListener<Response>() {
			@Override
			public void onFinished(AlResult<Response> result) {

			}
		});
	}

	/**
	 * Runs on the calling thread and blocks until the connection finishes.
	 */
	public Response execute() {
		URLExecutor executor = new URLExecutor();
		return executor.execute(this);
	}

	public Request header(String key, String value) {
		this.headers.add(key, value);
		return this;
	}

	public Map<String, String> headers() {
		return headers.getHeaderMap();
	}

	public int method() {
		return this.method.value();
	}

	public Request params(String key, String value) {
		this.params = putIfNotEmpty(params, key, value);
		return this;
	}

	public void print() {
		HashMap<String, String> headers = this.headers.getHeaderMap();
		if (method.equals(Method.POST))
			AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.name, url(), headers, bodyToJson(this));
		else AlLog.v("\n%s %s\n \tHeaders:%s", method.name, url(), headers);
	}

	public Request recoverable(boolean recoverable) {
		this.recoverable = recoverable;
		return this;
	}

	public String url() {
		// When recoverable, the lookup result overwrites the field, so getUrl() afterwards returns
		// the looked-up URL and the next call looks that URL up again.
		if (recoverable) url = NetworkContext.recovery().lookup(url);
		return Method.joinParams(url, params);
	}

	public <T extends ResponseModel> AlResult<T> execute(Class<T> clazz) {
		// When the executor fails or gets an error status, success stays false and json() returns
		// null. toResult then yields code 188 instead of the executor's own code.
		return new URLExecutor().execute(this).interpret(clazz);
	}

	public Request header(Map<String, String> headerMap) {
		this.headers.addAll(headerMap);
		return this;
	}

	public Request params(Map<String, String> params) {
		this.params = mergeMaps(this.params, params);
		return this;
	}

	public Request body(Map<String, String> params) {
		this.body = mergeMaps(this.body, params);
		return this;
	}

	public Request header(Headers headers) {
		this.headers.addAll(headers.getHeaderMap());
		return this;
	}

	/**
	 * Copies another's entries into one, overwriting equal keys, and returns one. It creates one
	 * when it is null, and another may be null.
	 */
	public static Map<String, String> mergeMaps(Map<String, String> one, Map<String, String> another) {
		if (one == null) one = new HashMap<>();
		if (another != null) one.putAll(another);
		return one;
	}

	public Map<String, String> body() {
		return this.body;
	}

	public <T extends ResponseModel> void execute(Class<T> clazz, AlListener<T> listener) {
		new VolleyModelRequest().request(this, clazz, listener);
	}

	public void execute(AlListener<Response> listener) {
		new VolleyRawRequest().request(this, listener);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Builds the logged body text. Digit-only values are written unquoted, empty values as "", and
	 * others quoted as they are, in the map's iteration order. Example: {id=12, name=ab} gives
	 * {"id":12, "name":"ab"}.
	 */
	public static String bodyToJson(Request request) {
		Map<String, String> body = request.body;
		if (body == null) return "{}"; // 空对象
		Iterator<Map.Entry<String, String>> iterator = body.entrySet()
			.iterator();
		if (!iterator.hasNext()) return "{}";  // 空对象
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		while (true) {
			Map.Entry<String, String> entry = iterator.next();
			String value = entry.getValue();
			if (TextUtils.isEmpty(value)) {
				value = "\"\"";
			} else if (!TextUtils.isDigitsOnly(value)) {
				value = "\"" + value + "\"";
			}
			sb.append('"').append(entry.getKey()).append('"')
				.append(':')
				.append(value);
			// Breaking before the separator leaves no trailing comma.
			if (!iterator.hasNext()) break;
			sb.append(',').append(' ');
		}
		return sb.append('}').toString();
	}
}
