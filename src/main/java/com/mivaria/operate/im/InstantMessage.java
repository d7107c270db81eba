/*
 * Connects the app's login state and activity lifecycle to the MobileIM client.
 * startInstantMessage initializes only in the main process and only while MobileIM is not yet
 * configured. It goes through initWithConfig, which either starts anonymously or first fetches an
 * IM token from TokenProvider and then calls initMobileIM. initMobileIM submits the IM settings,
 * attaches the built-in message and socket listeners and registers an activity lifecycle callback.
 * After that, as an Observer of login status, update swaps the IM user on login or clears it on
 * logout. Resuming the recorded activity restarts the IM service, and MobileIM.isOnline, which
 * reports whether the IM context is configured, gates these steps.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.persist.PublicSetting;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InstantMessage implements Observer {
    /**
     * Settings key read by initMobileIM to pick the IM environment; it holds the integer code of
     * an Env value.
     */
    public static final String ENV_KEY = "im_api_env";
    /**
     * Set by recordActivityClassName and null until then, so no resumed activity matches before
     * startInstantMessage runs its init branch.
     */
    public String activityClassName;
    /**
     * Built-in listener that only logs each result; it is added in initMobileIM and removed in
     * unregisterListeners, so it must stay this one instance.
     */
    public final OnMessageReceiverListener messageListener = new OnMessageReceiverListener() {
        @Override
        public void onMessageReceived(List<PushResult> resultList) {
            for (PushResult result : resultList)
                AlLog.v("[IMM] new message received >>>>>> %s", result);
        }
    };
    public final OnSocketStateListener socketStateListener = new OnSocketStateListener() {
        @Override
        public void onSocketStateChanged(State state) {
            AlLog.v("[IMM] socket state changed ****** %s", String.valueOf(state));
        }
    };
    /**
     * Registered on the Application in initMobileIM; resuming the recorded activity while
     * configured calls MobileIM.resume, which starts the IM service, and every other activity is
     * ignored.
     */
    public final ActivityLifecycle activityLifecycle = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (MobileIM.isOnline() && activity.getClass().getName().equals(InstantMessage.this.activityClassName))
                MobileIM.resume();
        }
    };

    /**
     * Delegates with removeAll set to false, so only this listener is dropped.
     */
    public void removeMessageListener(OnMessageReceiverListener messageListener) {
        AlLog.v("[IMM] remove message listener: %s", messageListener);
        MobileIM.removeMessageListener(messageListener);
    }

    /**
     * Stores the runtime class name, so an activity of a different class, a subclass included,
     * will not match it later.
     */
    public void recordActivityClassName(Activity activity) {
        this.activityClassName = activity.getClass().getName();
    }

    /**
     * 主体监听实现（观察者模式）的回调
     *
     * @param observable 被观察者
     * @param arg        {@link UserProvider.LoginStatus}
     */
    @Override
    public void update(Observable observable, Object arg) {
        // Ignores notifications whose argument is not a LoginStatus, null included.
        if (!(arg instanceof UserProvider.LoginStatus))
            return;
        UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
        AlLog.v("[IMM] ############### %s", arg);
        // Only a configured IM context gets user changes; before init, the login state is picked
        // up by initWithConfig instead.
        if (MobileIM.isOnline()) {
            if (status == UserProvider.LoginStatus.onLogin) {
                // The login token serves as the session id to fetch fresh IM credentials; the IM
                // user changes only on success, and otherwise the failure is logged and the
                // previous user stays.
                TokenProvider.requestToken(getLoginUid(),
                        OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(),
                        new AlListener<TokenProvider.TokenModel>() {
                            @Override
                            public void onFinished(AlResult<TokenProvider.TokenModel> result) {
                                if (result.success()) {
                                    TokenProvider.TokenModel model = result.data();
                                    AlLog.v("[IMM] ######: get token success and update user: %s", model);
                                    MobileIM.setUser(model.uid, model.token);
                                } else AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
                            }
                        });
            } else if (status == UserProvider.LoginStatus.onLogout) {
                // Logout clears the IM user with an empty uid and token, the same values used for
                // anonymous init.
                MobileIM.setUser("", "");
            }
        }
    }

    public final void initMobileIM(Activity context, String appKey, String appSecret, String uid, String token) {
        // The device UDID is sent as the IM channel.
        String channel = OperateProvider.getInstance().getUdid();
        // Defaults to ONLINE's code 0; Env.valueOf maps unknown codes to ONLINE, so a stored 2
        // selects TEST and a stored 9 selects ONLINE.
        int valueEnv = PublicSetting.get(ENV_KEY, Env.ONLINE.value());
        AlLog.v("[IMM] init im use env: %s", valueEnv);
        MobileIM.Initializer initializer = new MobileIM.Initializer(context)
                .setOptions(new IMOptions().setDebug(AlLog.debuggable())
                        .setEnv(Env.valueOf(valueEnv)))
                .setMedia(new IMMedia().setAppKey(appKey)
                        .setAppSecret(appSecret)
                        .setChannel(channel)
                        .setUserCredentials(uid, token));
        initializer.submit();

        // Listeners and the lifecycle callback are attached only after submit has passed the
        // settings to the IM context.
        MobileIM.addMessageListener(messageListener);
        MobileIM.setSocketStateListener(socketStateListener);
        context.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);
    }

    public void startInstantMessage(Activity activity) {
        String process = ProcessHelper.getCmdline();
        Context context = AlContext.appContext();
        // Initializes only when not yet configured and the process name equals the package name,
        // so other processes of the app skip it, as does an empty process name.
        if (!MobileIM.isOnline() && !TextUtils.isEmpty(process) && context.getPackageName().equals(process)) {
            AlLog.v("[IMM] InstantMessage start init...");
            initWithConfig(activity);
            // For a logged-in user, initMobileIM runs later in the token callback, so the recorded
            // name may be set before IM is configured.
            recordActivityClassName(activity);
        }
    }

    public final void initWithConfig(final Activity context) {
        final ConfigModel.Im config = OperateProvider.getInstance().getConfigModel().im;
        AlLog.v("[IMM] im config: %s", config);
        // A disabled config leaves IM unconfigured, so isOnline stays false and update ignores
        // login changes.
        if (config.isEnabled()) {
            String uid = getLoginUid();
            if (TextUtils.isEmpty(uid)) {
                // 匿名登录时也初始化聊天功能
                initMobileIM(context, config.appKey, config.appSecret, "", "");
            } else {
                // On a failed token request initMobileIM is never called and IM stays
                // unconfigured.
                TokenProvider.requestToken(uid, OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(),
                        new AlListener<TokenProvider.TokenModel>() {
                            @Override
                            public void onFinished(AlResult<TokenProvider.TokenModel> result) {
                                if (result.success()) {
                                    TokenProvider.TokenModel model = result.data();
                                    // Uses the uid returned by the server rather than the local
                                    // login uid.
                                    initMobileIM(context, config.appKey, config.appSecret, model.uid, model.token);
                                } else AlLog.wtf("[IMM] ######: get token failed, set user failed: %s", result.message());
                            }
                        });
            }
        }
    }

    public void addMessageListener(OnMessageReceiverListener messageListener) {
        AlLog.v("[IMM] add message listener: %s", messageListener);
        MobileIM.addMessageListener(messageListener);
    }

    /**
     * 获取用户登录uid
     *
     * @return 当前用户的uid
     */

    public final String getLoginUid() {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        // Empty when not logged in, which initWithConfig treats as an anonymous start.
        return ApiAccount.isLoggedIn() ? provider.getLoginEntity().getUid() : "";
    }

    /**
     * Detaches only the built-in message listener and replaces the socket listener with null;
     * listeners added through addMessageListener must be removed separately.
     */
    public void unregisterListeners() {
        MobileIM.removeMessageListener(messageListener);
        MobileIM.setSocketStateListener(null);
    }
}
