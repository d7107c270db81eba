/*
 * Fetches, by POST to the API base URL plus URI_PATH, the include and exclude rule lists that
 * decide which request URIs get encrypted, and parses them into a UriModel.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

class UrisProvider {
    public static final String URI_PATH = "/stk/pc/v1.0/conf-enableUri";

    public UrisProvider() {}

    public void fetchUris(AlListener<UriModel> listener) {
        Request.post()
                .api(ApiProvider.baseUrl + URI_PATH)
                .execute(UriModel.class, listener);
    }

    public static class UriModel implements ResponseModel {
        public JSONArray include;
        public JSONArray exclude;

        public boolean hasIncludeRules() {
            // initCrypt installs the crypt middleware only when this is true.
            return include != null && include.length() > 0;
        }

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            // Success needs HTTP 200 as well as JSONLint checks on the body's code and result
            // fields.
            return code == 200
                    && new JSONLint()
                    .same(0, "code")
                    .exist("result")
                    .on(object);
        }

        @Override
        public void parse(JSONObject object) {
            // Reads "uri" from the object passed in; if it is absent, both lists stay null and
            // hasIncludeRules returns false, so no middleware is installed.
            JSONObject uriObj = object.optJSONObject("uri");

            if (uriObj != null) {
                include = uriObj.optJSONArray("include");
                exclude = uriObj.optJSONArray("exclude");
            }
        }
    }
}
