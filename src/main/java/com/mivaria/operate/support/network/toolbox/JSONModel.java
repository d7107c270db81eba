/*
 * Keeps a response's raw JSON unchanged; it succeeds when the code is 0 or 200 and the body is
 * non-null.
 */
package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class JSONModel implements ResponseModel {

	public JSONObject data;

	public JSONObject json() {
		return this.data;
	}

	@Override public void parse(JSONObject data) {
		this.data = data;
	}

	@Override public boolean isSuccess(int responseCode, JSONObject data) {
		return (responseCode == 0 || responseCode == 200) && data != null;
	}
}
