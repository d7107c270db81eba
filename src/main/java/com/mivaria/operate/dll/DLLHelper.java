/*
 * Drives loading of the dynamic implementation and forwards API calls to it. preInit starts the
 * load once and subscribes to provider notifications. A later login notification initializes the
 * implementation, waiting on the load if it is still running, and a logout destroys it. Every API
 * call goes through invokeApi, which picks the loaded IOperate object or falls back to the
 * built-in OperateImpl, and tracks the call in external mode. OperateNativeProxy is a JavaScript
 * bridge for a web view. It answers status queries itself and forwards other calls to the
 * implementation's native object once both load and init have succeeded.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkImageLoader;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载动态库的辅助类，会启动加载逻辑
 */
public class DLLHelper implements Observer, AppStateCallback {

    public static final DLLImplApk IMPL = DLLImplApk.singleton();
    /**
     * Holds the last proxy created before load and implementation init both succeeded, so initImpl
     * can fire its success callback later; cleared after that callback runs.
     */
    public OperateNativeProxy nativeProxy;
    // 状态值: 6 未开始, 2 进行中, 0 成功, 其他为失败码
    public int initStatus = 6;
    /**
     * Set by initAfterLogin while the load is unfinished; the load callback calls it once and then
     * clears it.
     */
    public AlListener<DLLImplApk> initListener;
    /**
     * Uses the same status values as initStatus, but for the implementation's own init; set from
     * the Integer delivered to initImpl's callback.
     */
    public int implStatus = 6;

    public DLLHelper() {
    }

    public void forceShowHideFloatWindow(Activity activity) {
        invokeApi(new IOperate.Args("forceShowHideFloatWindow").activity(activity));
    }

    /**
     * SDK初始化成功并且动态实现成功后不用再保存代理对象
     */
    public IOperateNative newImplNative(AlWebView webView) {
        OperateNativeProxy proxy = new OperateNativeProxy(webView);
        // Only one pending proxy is kept, so a later call made while not ready replaces the
        // earlier one.
        if (initStatus != 0 || implStatus != 0) nativeProxy = proxy;
        return proxy;
    }

    /**
     * 此时启动预加载动作，不必等待用户登录
     */
    public void preInit() {
        // The status check makes repeated calls do nothing. The status moves to 2 before the load
        // starts and to the result code when the load ends.
        if (initStatus == 6) {
            initStatus = 2;
            OperateProvider.getInstance().addObserver(this);
            AlLog.v("[DLL] +++ start initialize dll");
            DLL.init(OperateProvider.getInstance().getActivity(), new AlListener<DLLImplApk>() {
                public void onFinished(AlResult<DLLImplApk> result) {
                    AlLog.v("[DLL] +++ finish initialize dll: %s", result.success());
                    // The result code becomes the status, so 0 marks success. With any other code,
                    // initAfterLogin no longer initializes the implementation.
                    initStatus = result.code();
                    if (initListener != null) {
                        initListener.onFinished(result);
                        initListener = null;
                    }
                }
            });
        }
    }

    public boolean prefBuiltinImpl() {
        return LoadStrategy.Builtin.name().equals(DLL.getStrategy());
    }

    @Override
    public void onAppBackground() {
        DLLProvider provider = IMPL.getProvider();
        // Both app state methods do nothing until a provider has been set on the loaded package,
        // which DLL.init does only after a successful load.
        if (provider != null && provider.getAppStateListener() != null) provider.getAppStateListener().onAppBackground();
    }

    @Override
    public void onAppForeground() {
        DLLProvider provider = IMPL.getProvider();
        if (provider != null && provider.getAppStateListener() != null) provider.getAppStateListener().onAppForeground();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            Activity activity = OperateProvider.getInstance().getActivity();
            if (status == UserProvider.LoginStatus.onLogin) {
                initAfterLogin(activity);
            } else if (status == UserProvider.LoginStatus.onLogout) {
                destroyImpl(activity);
                // On logout the implementation is torn down before the clicker, and each call is
                // skipped when no provider is set.
                destroyClicker();
            }
        }
    }

    /**
     * 实现类的初始化
     *
     * @param ac Activity
     */
    public final void initAfterLogin(final Activity ac) {
        final AlListener<DLLImplApk> listener = new AlListener<DLLImplApk>() {
            @Override
            public void onFinished(AlResult<DLLImplApk> result) {
                AlLog.v("[DLL] Continue initialize after login");
                // Only a successful load leads to the implementation init request and to
                // destroying the clicker, matching the status 0 branch below.
                if (result.code() == 0) {
                    initImpl(ac);
                    destroyClicker();
                }
            }
        };

        AlLog.v("[DLL] DLL init status: %s, hasImplObject? %s", initStatus, IMPL.hasImplObject());
        /**
         * 虽然DLL没有启动初始化是不正常的，但是这里还要给予补救
         */
        if (initStatus == 6) {
            AlLog.v("[DLL] *** WARNING: DLL had not start initialized, but why?");
            preInit();
            initListener = listener;
        } else if (initStatus == 0) {
            AlLog.v("[DLL] *** DLL finish and success...");
            initImpl(ac);
            destroyClicker();
        } else if (initStatus == 2) {
            AlLog.v("[DLL] *** DLL initializing...");
            initListener = listener;
        } else AlLog.v("[DLL] *** Never arrive here: %s", initStatus);
    }

    /**
     * Asks the implementation for its speedup state. When that state is enabled with a non-empty
     * icon URL, the icon is downloaded and set as the floating ball icon. A non-JSON answer or a
     * failed download leaves the icon unchanged.
     */
    public final void loadSpeedupBadge() {
        Object o = invokeApi(new IOperate.Args("getSpeedupState"));
        if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;
            boolean enabled = json.optBoolean("speedup_enabled", false);
            String iconUrl = json.optString("speedup_badge_icon", "");
            if (enabled && !TextUtils.isEmpty(iconUrl)) {
                NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache)
                        .url(iconUrl)
                        .extraHeaders("referer", "https://sdk.example")
                        .get(new AlListener<Bitmap>() {
                            @Override
                            public void onFinished(AlResult<Bitmap> result) {
                                if (result.success()) {
                                    Bitmap bitmap = result.data();
                                    AlLog.v("[FAB] bitmap size: %s * %s", bitmap.getWidth(), bitmap.getHeight());
                                    OperateProvider.getInstance().getFabController().setBallIcon(bitmap);
                                }
                            }
                        });
            }
        }
    }

    public final void initImpl(Activity activity) {
        // Reset to 6 before the request, so the web bridge reports the implementation as pending
        // until the new result arrives.
        implStatus = 6;
        invokeApi(new IOperate.Args("initImpl").activity(activity).callback(new IOperate.Callback() {
            @Override
            public void onResult(Object o) {
                // Only an Integer result becomes the new status; anything else leaves it at 6.
                if (o instanceof Integer) {
                    implStatus = (int) o;
                    AlLog.v("[DLL] Init impl fished: %s, %s", implStatus, nativeProxy);
                    // The pending proxy's success callback runs once load has succeeded and the
                    // page has registered an onSuccess name; the proxy is then released.
                    if (initStatus == 0 &&
                            nativeProxy != null &&
                            nativeProxy.onInitImplSuccess != null) {
                        nativeProxy.onInitImplSuccess();
                        nativeProxy = null;
                    }
                    /*
                     if the dll impl has initialized, do other thing
                      */
                    if (implStatus == 0) loadSpeedupBadge();
                }
            }
        }));
    }

    public final void destroyImpl(Activity activity) {
        if (IMPL.getProvider() != null)
            invokeApi(new IOperate.Args("destroyImpl").activity(activity));
    }

    public final void destroyClicker() {
        if (IMPL.getProvider() != null)
            invokeApi(new IOperate.Args("destroyClicker"));
    }

    /**
     * 详情请见{@link IOperate}接口
     *
     * @param args 必备参数
     * @return 返回值
     */
    public final Object invokeApi(IOperate.Args args) {
        IOperate impl = resolveImpl();
        // In external mode, calls go through invokeTracked, which reports each call and returns
        // null after any Throwable. In built-in mode, exceptions from invoke propagate to the
        // caller.
        if (IMPL.isExternalMode()) return invokeTracked(impl, args);
        else return impl.invoke(args);
    }

    public final Object invokeTracked(IOperate impl, IOperate.Args args) {
        String method = args.method();
        // A tracking record tagged with the package's track id and the method name is reported
        // with OK. On any Throwable it is reported instead as a code 3 failure carrying the
        // throwable's text.
        DLLTrack track = DLLTrack.forInvokeApi(DLLImplApk.singleton().getTrackId())
                .put("func", method);
        try {
            Object returnVal = impl.invoke(args);
            track.reportResult(AlResult.OK);
            return returnVal;
        } catch (Throwable throwable) {
            AlLog.e(throwable, "[DLL] invoke api method '%s' error: %s", method, throwable.getMessage());
            track.reportResult(new AlResult<>(3, false, Misc.toString(throwable)));
        }
        return null;
    }

    public final IOperate resolveImpl() {
        // A new built-in OperateImpl is created on every call for as long as the package has no
        // IOperate implementation object.
        IOperate instance = IMPL.getImplObject(IOperate.class);
        if (instance != null) {
            AlLog.v("[DLL] use %s implementation", IMPL.getMode());
            return instance;
        }
        AlLog.v("[DLL] use %s implementation", LoadStrategy.Builtin);
        return new OperateImpl();
    }

    /**
     * Operate.class对象中的一些方法需要在dll实现中获取值并传递到js环境（比如xxxListener等类似api）
     * 内部实现回调webview中js方法的逻辑.
     */
    public class OperateNativeProxy implements IOperateNative {

        final AlWebView alWebView;
        IOperateNative realObject;
        /**
         * Name of the page's JavaScript success callback, taken from the onSuccess field passed to
         * setGameToolListener.
         */
        String onInitImplSuccess;

        public OperateNativeProxy(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        /**
         * Asks the implementation for its native object and passes a callback that turns each
         * response into a JavaScript call posted to the web view. methodName names the function,
         * and each element of args is passed as a string.
         */
        private IOperateNative newImplNative() {
            IOperate operate = DLLHelper.this.resolveImpl();
            IOperate.Args args = new IOperate.Args("newImplNative").callback(new IOperate.Callback() {
                @Override
                public void onResult(final Object response) {
                    alWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Expects a JSONObject response; when there is no args array, the
                            // function is called with no arguments.
                            JSONObject json = (JSONObject) response;
                            String method = json.optString("methodName");
                            JSONArray jsonArgs = json.optJSONArray("args");
                            if (jsonArgs != null) {
                                Object[] args = new Object[jsonArgs.length()];
                                for (int i = 0; i < jsonArgs.length(); i++) args[i] = jsonArgs.optString(i);
                                alWebView.invokeJsMethod(method, args);
                            } else alWebView.invokeJsMethod(method);
                        }
                    });
                }
            });
            if (DLLHelper.this.IMPL.isExternalMode())
                return (IOperateNative) DLLHelper.this.invokeTracked(operate, args);
            else return (IOperateNative) operate.invoke(args);
        }

        private void onInitImplSuccess() {
            AlLog.v("[DLL] Callback WebView on onInitImplSuccess with method: %s", onInitImplSuccess);
            if (!TextUtils.isEmpty(onInitImplSuccess)) alWebView.invokeJsMethod(onInitImplSuccess);
        }

        @JavascriptInterface
        @Override
        public String name() {
            return "gameToolNativeApi";
        }

        @JavascriptInterface
        @Override
        public String invoke(String input) {
            String returnString;
            try {
                JSONObject inputObject = new JSONObject(input);
                String method = inputObject.optString("name");
                JSONObject output = new JSONObject();
                // getGameToolStatus reports initStatus until the load succeeds, 0 once both steps
                // succeed, and otherwise 2. For example, initStatus 0 with implStatus 6 gives 2.
                if (method.equals("getGameToolStatus")) {
                    int state = 2;
                    if (initStatus != 0) state = initStatus;
                    else if (implStatus == 0) state = 0;
                    output.put("status", state);
                    returnString = output.toString();
                } else if (method.equals("setGameToolListener")) {
                    JSONObject callbacks = inputObject.optJSONObject("callbacks");
                    if (callbacks != null) onInitImplSuccess = callbacks.optString("onSuccess");
                    returnString = "{}";
                } else {
                    // Other methods go to the implementation's native object, created on first use
                    // and cached in realObject. Until both steps succeed, the answer is status 2.
                    if (initStatus == 0 && implStatus == 0) {
                        if (realObject == null) realObject = newImplNative();
                        returnString = realObject != null ? realObject.invoke(input) : "{}";
                    } else {
                        output.put("status", 2);
                        returnString = output.toString();
                    }
                }
            } catch (JSONException e) {
                AlLog.e(e);
                returnString = "{}";
            }
            return returnString;
        }

        @Override
        public String toString() {
            return "OperateNativeProxy{" +
                    "onInitImplSuccess='" + onInitImplSuccess + '\'' +
                    '}';
        }
    }
}
