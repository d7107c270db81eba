/*
 * Exposes native features to JavaScript running in a WebView, plus a small event registry through
 * which native code calls back into the page. The page registers a JS function name per event with
 * registerEvent. handleEvent and onKeyboardChanged look that name up and invoke it on webView.
 * Bridge calls arrive on a WebView background thread, so several methods that show UI or start
 * screens move to the UI thread with runOnUiThread. The getters build JSON strings with
 * JSONStringer and return them directly. Results of asynchronous work such as requests, uploads,
 * payment and photo choice go back by invoking success or fail function names the page supplies.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.extension.platform.PlatformPay;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * <pre>
 *     desc   : 注意！注意！注意！
 *              所有通过{@link #exposedName}注入到WebView的JS对象方法，
 *              都加上了@JavascriptInterface注解。
 * </pre>
 */
public class BasicJsInterface implements KeyboardMonitor.OnChangedListener {

    public static final String exposedName = "basicNativeApi";
    /**
     * Event keys shared between native callers of handleEvent and the page's registerEvent calls.
     */
    public static final String E_KEYBOARD_CHANGED = "e_keyboard_changed";
    public static final String E_BACK_PRESSED = "e_back_pressed";
    /**
     * Maps an event key to the JS function name to call. Registering the same event again replaces
     * the earlier handler.
     */
    private final Map<String, String> events = new HashMap<>();
    /**
     * One payment helper per instance, shared by pay and abortInquiry so a cancel releases the
     * same helper that started the payment.
     */
    private final PlatformPay platformPay = new PlatformPay();

    public final Activity activity;
    public final AlWebView webView;

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    /** Web 调用取消订单. **/
    @JavascriptInterface
    public void abortInquiry() {
        // Must run on main thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        platformPay.release(activity);
                    }
                }
        );
    }

    /**
     * 使用系统默认浏览器打开url
     */
    @JavascriptInterface
    public void browserByIntent(String url) {
        try {
            boolean isHttp = url.startsWith("http://") || url.startsWith("https://");
            Uri uri = Uri.parse(isHttp ? url :  "http://" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Started from the bridge thread, not the UI thread. ActivityNotFoundException and any
            // other failure are only logged.
            activity.startActivity(intent);
        }
        catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }
    }

    @JavascriptInterface
    public void copyText(String content) {
        AlText.writeClipboard(content);
    }

    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.SystemVersion).key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.networkType().name)
                .endObject().toString();
    }

    /** 获取游戏配置.*/
    @JavascriptInterface
    public String game() throws JSONException {
        // Reads game, clientId and mtag from the config model on every call, so the config model
        // and its game and mtag parts must already be loaded.
        return new JSONStringer().object()
                .key("key").value(TheeOperate.getOptions().getGameId())
                .key("gameName").value(OperateProvider.getInstance().getConfigModel().game.name)
                .key("pkgName").value(AlContext.appContext().getPackageName())
                .key("clientId").value(OperateProvider.getInstance().getConfigModel().game.clientId)
                .key("mtagId").value(OperateProvider.getInstance().getConfigModel().mtag.id)
                .key("orientation").value(TheeOperate.getOptions().getOrientation())
                .endObject().toString();
    }

    @JavascriptInterface
    public void goBack() {
        // Must run on main thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AlLog.v("[FAB] ### can go back?: %s", webView.canGoBack());
                        // The page counts as being at its root when it shows about:blank or has no
                        // history. In that case dismiss runs instead of navigating back.
                        if (!"about:blank".equals(webView.getUrl()) && webView.canGoBack()) {
                            webView.goBack();
                        }
                        else {
                            dismiss();
                        }
                    }
                }
        );
    }

    /**
     * Returns true only when the page registered a non-empty handler for event; params are then
     * passed to that JS function. false tells the caller nothing was dispatched.
     */
    public boolean handleEvent(String event, Object... params) {
        String handler = events.get(event);
        AlLog.v("[FAB] ========>> '%s <--> %s'", event, handler);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler, params);
            return true;
        }
        return false;
    }

    /**
     * Same test as handleEvent without invoking anything, so a handler registered as an empty name
     * counts as not registered.
     */
    public boolean isEventRegistered(String event) {
        return !TextUtils.isEmpty(events.get(event));
    }

    /** 登出帐号并提示*/
    @JavascriptInterface
    public void kickOut(String message) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ApiAccount.logout();
                        ActivityExt.toast(message);
                    }
                }
        );
    }

    @JavascriptInterface
    public String lookupUrl(String source) {
        // Lets the page map a url through the same recovery lookup that the uploader applies to
        // its url.
        return NetworkContext.recovery().lookup(source);
    }

    @Override
    public void onKeyboardChanged(boolean isVisible, int height) {
        // Sends a JSON string such as {"keyboardVisible":true,"keyboardHeight":720} to the
        // e_keyboard_changed handler, if one is registered. A JSONException is dropped rather than
        // thrown into the keyboard monitor.
        JSONStringer builder = new JSONStringer();
        try {
            builder.object().key("keyboardVisible").value(isVisible)
                    .key("keyboardHeight").value(height).endObject();
            AlLog.v("[FAB-KB] ========>> onKeyboardChanged: %s, %s", height, isVisible);
            handleEvent(E_KEYBOARD_CHANGED, builder.toString());
        }
        catch (JSONException ignored) {
            // Just not throw.
        }
    }

    /**
     * 应用外使用浏览器打开网页
     * @param url 打开的链接
     */
    @JavascriptInterface
    public void openBrowserPage(String url) {

        try {
            // Unlike browserByIntent, the url is passed through unchanged and started through
            // ActivityExt instead of this activity.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityExt.start(intent);
        }
        catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }

    }

    /** 显示大图 */
    @JavascriptInterface
    public void openFullscreenImg(String imgUrl) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The current page url is passed to the dialog along with the image url.
                        new FullscreenImgDialog(activity, webView.getUrl(), imgUrl).show();
                    }
                }
        );
    }

    /**
     * 提供需要内部跳转的模块
     */
    @JavascriptInterface
    public void openHtmlPage(String url) throws JSONException {
        // The argument is a JSON object string despite its name. It is parsed on the bridge
        // thread, so malformed input throws before anything is scheduled.
        final JSONObject object = new JSONObject(url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlLog.v("[FAB] ### openHtmlPage?: %s", url);
                GeneralHtmlFragment.openFragment(activity, object);
            }
        });
    }

    /**
     * 调用原生相册
     * @param param 需要的数量的 json
     */
    @JavascriptInterface
    public void openPhotoAlbum(String param) throws JSONException {
        final JSONObject object = new JSONObject(param);
        // photoMaxNum defaults to 1 when absent. With no successFuncName, chosen photos are not
        // sent back to the page.
        final int maxNum = object.optInt("photoMaxNum", 1);
        final String successFuncName = object.optString("successFuncName");
        // Must run on main thread.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The chooser opens on the provider's current activity, not necessarily
                        // this one. chosenListener is static, so a later openPhotoAlbum call
                        // replaces the earlier callback.
                        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class)
                                .fragment(MediaChooser.class)
                                .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxNum)
                                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                                .start();
                        MediaChooser.chosenListener = new MediaChooser.OnChosenListener() {
                            @Override
                            public void onChosen(String base64) {
                                if (!TextUtils.isEmpty(successFuncName)) {
                                    // Each chosen item arrives as a base64 string and is passed as
                                    // the page function's single argument.
                                    webView.invokeJsMethod(successFuncName, base64);
                                }
                            }
                        };
                    }
                }
        );
    }

    /** 支付服务 */
    @JavascriptInterface
    public void pay(String info, final String successFuncName, final String failFuncName) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        platformPay.startPay(activity, info, PlatformPay.createWebListener(webView, successFuncName, failFuncName));
                    }
                }
        );
    }

    /** 执行协议动作 */
    @JavascriptInterface
    public void performAction(String param) throws JSONException {
        AlLog.v("[BasicJsInterface] perform action： %s", param);
        // Runs on the bridge thread, not the UI thread. The parsed model's from value is stored in
        // the static referrer field before the protocol is launched.
        JSONObject object = new JSONObject(param);
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(object);
        EventId.EventAttribute.downloadReferrer = model.from;
        OperateActionImpl.launchProtocolModel(activity, model);
    }

    /** 注册事件监听 */
    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        AlLog.v("[FAB] ======>> register event and handler: %s, %s", event, handler);
        // Passing an empty handler name effectively unregisters the event, since both lookups
        // treat an empty name as missing.
        events.put(event, handler);
    }

    /** 上报域名请求状态. */
    @JavascriptInterface
    public void reportDomain(String domain, int statusCode) {
        // Lets the page feed its own domain status codes to the recovery service, as doUpload does
        // for non-200 replies.
        NetworkContext.recovery().reportHttp(domain, statusCode);
    }

    @JavascriptInterface
    public void reportEvent(String param) throws JSONException {
        JSONObject object = new JSONObject(param);
        // Missing reportId or extend keys become empty strings through optString.
        String eventKey = object.optString("reportId");
        String extra = object.optString("extend");
        EventReport.reportEventWithData(eventKey, extra);
    }

    @JavascriptInterface
    public void requestData(String param) throws JSONException {
        JSONObject options = new JSONObject(param);
        final String subpath = options.optString("url");
        // The page's url is appended to the base url, then a /v1.0/ or /v2.0/ segment is rewritten
        // to the configured apiVersion. For example, with apiVersion "3.0", base/v1.0/user becomes
        // base/v3.0/user.
        String api = (ApiProvider.baseUrl + "/" + subpath).replaceAll("/v[1|2]\\.0/", String.format("/v%s/", ApiProvider.apiVersion));

        // Parse params
        JSONObject paramJson = options.optJSONObject("params");
        HashMap<String, String> paramMap = new HashMap<>();
        if (null != paramJson) {
            // Each param value is converted with optString, so numbers and nested objects are sent
            // as their string forms.
            Iterator<String> keys = paramJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                paramMap.put(key, paramJson.optString(key));
            }
        }

        // Parse method
        boolean isGet = options.optString("method", "get").equalsIgnoreCase("get");
        final String successFuncName = options.optString("successFuncName");
        final String failFuncName = options.optString("failFuncName");

        // Create request
        Request request = (isGet ? Request.get() : Request.post());

        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = userProvider.getLoginEntity();

        // GET sends the map as query params and POST sends it as the body. The mtoken header is an
        // empty string when there is no login entity.
        request.params(isGet ? paramMap : null).body(isGet ? null : paramMap)
                .api(api)
                .header("mtoken", (loginEntity == null ? "" : loginEntity.getToken()))
                .execute(
                        new AlListener<Response>() {
                            @Override
                            public void onFinished(AlResult<Response> result) {
                                // Three outcomes. Success passes data.json() to successFuncName. A
                                // failure with a response passes that body to failFuncName. A
                                // failure without a response passes a {"code","message"} object
                                // built from result.
                                Response data = result.data();
                                if (result.success()) {
                                    webView.invokeJsMethod(successFuncName, data.json());
                                } else if (null != data) {
                                    webView.invokeJsMethod(failFuncName, data.json());
                                }
                                else {
                                    try {
                                        JSONObject json = new JSONObject();
                                        json.put("code", result.code());
                                        json.put("message", result.message());
                                        webView.invokeJsMethod(failFuncName, json);
                                    } catch (JSONException ignored) {
                                    }
                                }
                            }
                        }
                );
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        // The literal has no -SNAPSHOT suffix, so the replace leaves it unchanged. versionName and
        // vName carry the same value, as do versionCode and vCode.
        String systemVersion = "1.6.0".replace("-SNAPSHOT", "");
        return new JSONStringer().object()
                .key("isPortrait").value(TheeOperate.getOptions().isPortrait())
                .key("device").value(OperateProvider.getInstance().getUidInfo())
                .key("env").value(ApiProvider.env())
                .key("versionName").value(systemVersion)
                .key("versionCode").value(286L)
                .key("vName").value(systemVersion)
                .key("vCode").value(286L)
                .key("implVersionCode").value(DLLImplApk.singleton().getVersionSymbol())
                .key("ua").value(AlContext.options().userAgent())
                .endObject().toString();
    }

    /** 联系客服 **/
    @JavascriptInterface
    public void serviceClick() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        CustomerProvider.getInstance().open(activity);
                    }
                }
        );
    }

    @JavascriptInterface
    public void toast(String string) {
        // Shown on the UI thread because Toast needs a Looper, which the bridge thread does not
        // provide.
        final CharSequence toast = string;
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, toast, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
        );
    }

    @JavascriptInterface
    public void uploadFile(String param) throws JSONException {
        // Parses filePath, the callback names and the client credentials from a JSON object
        // string. The upload runs on FileUploader's executor, and its JSON-shaped result string is
        // passed to successFuncName or failFuncName.
        final JSONObject object = new JSONObject(param);
        final String filePath = object.optString("filePath");
        final String successFuncName = object.optString("successFuncName");
        final String failFuncName = object.optString("failFuncName");
        final String clientId = object.optString("clientId");
        final String clientSecret = object.optString("clientSecret");
        new FileUploader().submit(filePath,
                new AbsFileUploader.Listener() {
                    @Override
                    public void onResult(boolean success, String result) {
                        if (success) {
                            webView.invokeJsMethod(successFuncName, result);
                        } else {
                            webView.invokeJsMethod(failFuncName, result);
                        }
                    }
                }, clientId, clientSecret);
    }

    /** 帐号信息 */
    @JavascriptInterface
    public String user() throws JSONException {
        // Unlike requestData, this does not check for a missing login entity, so a null login,
        // platform or user info entity ends in NullPointerException.
        UserProvider account = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginModel = account.getLoginEntity();
        PlatformUserInfoEntity opeModel = account.getPlatformUserInfo();
        UserInfoEntity altUserinfoModel = account.getUserInfo();

        return new JSONStringer().object()
                .key("uid").value(loginModel.getUid())
                .key("token").value(loginModel.getToken())
                .key("register").value(loginModel.isRegister())
                .key("avatar").value(opeModel.getAvatar())
                .key("nick").value(opeModel.getNick())
                .key("account").value(altUserinfoModel.getAccount())
                .key("alt_token").value(altUserinfoModel.getToken())
                .endObject().toString();
    }

    @JavascriptInterface
    public String vending() throws JSONException{
        // The fixed keys installed, versionName and versionCode come first, then each vending id
        // entry is added as its own key.
        Map<String, String> idMap = OperateProvider.getInstance().getVendingIds();
        JSONStringer builder = new JSONStringer().object()
                .key("installed").value(AlChecker.isVendingAppInstalled())
                .key("versionName").value(App.vendingAppVersionName())
                .key("versionCode").value(App.vendingAppVersionCode());

        for (Map.Entry<String, String> entry : idMap.entrySet()) {
            builder.key(entry.getKey()).value(entry.getValue());
        }
        return builder.endObject().toString();
    }

    /**
     * Empty here; goBack calls it when there is no history left. Because it is public and not
     * final, a subclass can override it to decide what closing means.
     */
    @JavascriptInterface
    public void dismiss() {
    }

}
