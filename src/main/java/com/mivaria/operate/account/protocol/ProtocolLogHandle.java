/*
 * Posts an agreement log to the saveLog endpoint while a loading dialog covers the provider's
 * current activity, and closes that dialog when the request returns with any result. The upgrade
 * dialog logs type "1" with the entity id and version; the login dialog logs type "2" with
 * neither.
 */
package com.mivaria.operate.account.protocol;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

class ProtocolLogHandle {

    public static final String logUrl = ApiProvider.BASE_URL + "gameAgreement-saveLog";

    public static void saveLog(String id, String type, String version) {
        ProgressDialog pd = ProgressDialog.show(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_loading"));
        AbstractMap params = OperateProvider.getInstance().getCommonParams();
        // Empty id and version are left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(id)) {
            params.put("id", id);
        }
        params.put("type", type);
        if (!TextUtils.isEmpty(version)) {
            params.put("version", version);
        }
        Request.post().api(logUrl).body(params).execute(result -> pd.dismiss());
    }

}
