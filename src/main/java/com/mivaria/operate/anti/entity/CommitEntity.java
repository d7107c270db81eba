/*
 * Response model whose success depends only on a code of 0 in the body, checked through JSONLint
 * with the HTTP status ignored; parse keeps nothing.
 */
package com.mivaria.operate.anti.entity;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class CommitEntity implements ResponseModel {
    @Override
    public boolean isSuccess(int status, JSONObject response) {
        return new JSONLint().same(0, "code").on(response);

    }

    @Override
    public void parse(JSONObject jsonObject) {

    }
}
