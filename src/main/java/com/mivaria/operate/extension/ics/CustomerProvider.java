/*
 * Caches the customer configuration in a shared singleton and opens the customer page from it.
 * open reuses the cached model while the user token matches the one recorded at the last open;
 * otherwise fetchConfig reloads it and the page opens in the callback. launchPage chooses
 * CustomerServiceFragment54 or FeedbackFragment from is54Kf and reads the model, so it must only
 * run after a successful fetch.
 */
package com.mivaria.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class CustomerProvider {

    public static final CustomerProvider instance = new CustomerProvider();

    public static final String configUrl = ApiProvider.BASE_URL + "conf";

    public CustomerModel model;
    /**
     * User token recorded after a fetch made by open; prefetch does not update it.
     */
    public String token;

    public static CustomerProvider getInstance() {
        return instance;
    }

    public void open(final Activity activity) {
        // Empty when no user info is present, so a logged-out call still has a string to compare.
        final String currentToken;
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        if (user != null) {
            currentToken = user.getToken();
        } else {
            currentToken = "";
        }

        if (model != null && currentToken.equals(token)) {
            launchPage(activity);
        } else {
            fetchConfig(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    launchPage(activity);

                    // Reached only on success, since fetchConfig calls the listener only then; a
                    // failed fetch shows a toast and opens nothing.
                    token = currentToken;
                }
            });
        }
    }

    public void prefetch() {
        fetchConfig(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {

            }
        });
    }

    public final void launchPage(Activity activity) {

        String title = "";
        if (model.is54Kf) {
            title = TextUtils.isEmpty(model.title)
                    ? Res.getString(Res.string("thee_ope_customer_title_54"))
                    : model.title;
        }
        // A model without is54Kf always has an empty title and so gets navigation 2. An is54Kf
        // model gets its own title or the resource fallback, together with its own navigation
        // value.
        int navigation = TextUtils.isEmpty(title) ? 2 : model.navigation;
        HtmlFragment.Creator()
                .clazz(model.is54Kf ? CustomerServiceFragment54.class : FeedbackFragment.class)
                .title(title)
                .navigation(navigation)
                .url(model.enterUrl)
                .start(activity, OperateActivity.class);
    }

    public final void fetchConfig(final AlListener<Void> listener) {
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        params.put("func", "customer");

        // The body token comes from user info and the MTOKEN header from the login entity; either
        // may be absent, and the header is then empty.
        String userToken = "";
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity userInfo = userProvider.getUserInfo();
        if (userInfo != null) {
            params.put("token", userInfo.getToken());
        }
        LoginEntity session = userProvider.getLoginEntity();
        if (session != null) {
            userToken = session.getToken();
        }

        Request.post()
                .api(configUrl)
                .header("MTOKEN", userToken)
                .body(params)
                .execute(CustomerModel.class, new AlListener<CustomerModel>() {
                    @Override
                    public void onFinished(AlResult<CustomerModel> result) {
                        if (result.success()) {
                            model = result.data();
                            listener.onFinished(AlResult.OK);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    public CustomerModel getModel() {
        return model;
    }
}
