/*
 * Lets callers decide success and fill a model from JSON.
 */
package com.mivaria.operate.support.network;

import org.json.JSONObject;

public interface ResponseModel {

	boolean isSuccess(int http, JSONObject json);

	@SuppressWarnings("unused")
	void parse(JSONObject json);
}
