/*
 * Central singleton of the SDK: it owns the providers and runs startup. initialize binds the game
 * activity and waits for crypto setup, then sets up device info and loads the remote config. A
 * successful config is applied to download, network, notch, instant-message, statistics and time
 * settings before the game listener gets OK. Most other methods delegate to the owned providers or
 * hold flags read elsewhere, such as the pre-init flags DeviceProvider checks to decide how many
 * device fields to send. The activity is held only weakly.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.account.userinfo.UserTemporarilyProvider;
import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.dll.AppStateListener;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.InstantMessage;
import com.mivaria.operate.provider.security.TheeCryptProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.data.ResultListenerIS;
import com.mivaria.operate.support.network.NetworkContext;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateProvider {
    /**
     * Removing the prefix leaves "operate", which TAG reuses.
     */
    public static final String PACKAGE_NAME = "com.mivaria.operate".replace("com.mivaria.", "");
    public static final String TAG = PACKAGE_NAME;
    /**
     * Created eagerly with the class, so every provider is built on the first use of
     * OperateProvider.
     */
    public static final OperateProvider INSTANCE = new OperateProvider();

    public final ConfigProvider configProvider;
    public final TheeCryptProvider cryptProvider;
    public final InstantMessage instantMessage;
    public final DLLHelper dllHelper;

    public final UserProvider userProvider;
    public final UserTemporarilyProvider temporaryUserProvider;
    public final AntiPresenter antiPresenter;
    public final DeviceProvider deviceProvider;
    public final NotchScreenCompat notchCompat;


    public String channel;
    /**
     * Defaults to true. While preInitEnabled is false, DeviceProvider then leaves out the screen,
     * model, system, ROM and network fields.
     */
    public boolean autoPreInit = true;
    public boolean preInitEnabled;


    public boolean sessionActive;

    /**
     * Starts true, so the protocol is shown until setProtocolDeclined(false) is called.
     */
    public boolean protocolDeclined = true;

    /**
     * Null until a config load succeeds, and isTimeValid treats null as valid.
     */
    public TimeMachine timeMachine;

    /**
     * Held weakly, so a finished activity can be collected. getActivity returns null before
     * binding or once the activity is cleared.
     */
    public WeakReference<Activity> activityRef;

    // callback
    public AppStateCallback appStateCallback;


    public OperateProvider() {
        cryptProvider = new TheeCryptProvider();
        configProvider = new ConfigProvider();
        deviceProvider = new DeviceProvider();
        notchCompat = new NotchScreenCompat();
        userProvider = new UserProvider();
        temporaryUserProvider = new UserTemporarilyProvider();
        antiPresenter = new AntiPresenter();
        instantMessage = new InstantMessage();
        dllHelper = new DLLHelper();
    }

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return "1.6.0".replace("-SNAPSHOT", "") + ".286";
    }

    @Override
    public String toString() {
        // Builds the full device JSON on every call.
        return "Device: \n" + getUidInfo() + "\n" + getUserProvider().toString();
    }

    public void initialize(final Activity activity, final AlListener<Void> listener) {
        AlLog.v("[FAB] game activity: %s", activity.hashCode());

        // Binds at once, so getActivity works before crypto and config finish.
        bindActivity(activity);

        // The crypto result code and message are not checked; device and config setup start
        // whatever they report.
        cryptProvider.initCrypt(new ResultListenerIS() {

            @Override
            public void onResult(int i, String s) {
                // 初始化设备信息
                deviceProvider.init();
                // 绑定Activity
                activityRef = new WeakReference<>(activity);

                // 加载config配置
                configProvider.init(activity, new AlListener<ConfigModel>() {
                    @Override
                    public void onFinished(AlResult<ConfigModel> res) {
                        // A failure arrives here only after the user chose quit in
                        // ConfigProvider's dialog. It reaches the game wrapped as AlResult<Void>,
                        // and none of the settings below are applied.
                        if (!res.success()) {
                            listener.onFinished(new AlResult<Void>(res));
                            return;
                        }
                        ConfigModel model = res.data();
                        new VendingAppDownload().updateModel(model.vendingApp);
                        NetworkContext.updateRestoreMs(model.network.restoreMs);
                        invokeNotchSetting(model.display.notchSetting);
                        // Instant messaging starts only when the config enables it, and is then
                        // registered as a user observer.
                        if (model.im.isEnabled()) {
                            getInstantMessage().startInstantMessage(activity);
                            addObserver(getInstantMessage());
                        }

                        // From here on, foreground and background changes reach the DLL helper;
                        // before this, the AppStateListener below finds no callback.
                        setAppStateCallback(getDllHelper());
                        ConfigModel.Statistics statistics = model.statistics;
                        App.foregroundTick(statistics.foregroundTick);
                        timeMachine = new TimeMachine(statistics.serverTime);
                        listener.onFinished(AlResult.OK);
                    }
                });

            }

        });
        // Registered at once, before crypto or config complete, which is why its callbacks check
        // appStateCallback for null.
        new AppStateListener(activity) {
            @Override
            public void onAppForeground() {
                if (appStateCallback != null) {
                    appStateCallback.onAppForeground();
                }
            }

            @Override
            public void onAppBackground() {
                if (appStateCallback != null) {
                    appStateCallback.onAppBackground();
                }
            }
        };
    }


    public void setAppStateCallback(AppStateCallback callback) {
        this.appStateCallback = callback;
    }

    /**
     * Whether the login protocol still has to be shown: until it is accepted once in this
     * process, and again after it was declined.
     */
    public boolean needShowProtocol() {
        return protocolDeclined;
    }

    public void setProtocolDeclined(boolean declined) {
        this.protocolDeclined = declined;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }


    /**
     * 尚未建立时间基准时视为有效。
     */
    public boolean isTimeValid() {
        return timeMachine == null || timeMachine.isValid();
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }


    public String getUidInfo() {
        return deviceProvider.buildCurrentUidJson();
    }


    public void setPreInitEnabled(boolean enabled) {
        preInitEnabled = enabled;
        // Enabling runs preInit at once; disabling does not undo it.
        if (preInitEnabled) {
            preInit();
        }
    }

    public boolean isPreInitEnabled() {
        return preInitEnabled;
    }

    /**
     * "1" turns notch compatibility off and "2" turns it on, in both option stores; any other
     * value leaves them unchanged. detectNotch runs in every case. setting must be non-null, and
     * for "1" or "2" TheeOperate options must exist.
     */
    public final void invokeNotchSetting(String setting) {
        if(setting.equals("1")){
            //关闭刘海屏处理
            AlContext.options().compatNotchScreen = false;
            TheeOperate.getOptions().setCompatNotch(false);
        } else if(setting.equals("2")){
            //开启刘海屏处理
            AlContext.options().compatNotchScreen = true;
            TheeOperate.getOptions().setCompatNotch(true);
        }
        notchCompat.detectNotch();
    }

    public final void preInit() {
        dllHelper.preInit();
    }

    /**
     * 设置是否自动预初始化，默认开启；关闭时立即执行预初始化
     */
    public void setAutoPreInit(boolean autoPreInit) {
        this.autoPreInit = autoPreInit;
        if (!autoPreInit) {
            preInit();
        }
    }

    public boolean isAutoPreInit() {
        return autoPreInit;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public UserTemporarilyProvider getTemporaryUserProvider() {
        return temporaryUserProvider;
    }

    public boolean isAppContextReady() {
        return AlContext.appContext() != null;
    }

    public TheeCryptProvider getCryptProvider() {
        return cryptProvider;
    }

    public ChainedMap<String, String> getDeviceParams() {
        return deviceProvider.buildDefaultParams();
    }

    public ChainedMap<String, String> getCommonParams() {
        // Same as getDeviceParams, as is commonParams; each call builds a new map.
        return getDeviceParams();
    }

    public ChainedMap<String, String> commonParams() {
        return getDeviceParams();
    }

    public AntiPresenter getAntiPresenter() {
        return antiPresenter;
    }

    public FabController getFabController() {
        return FabController.getInstance();
    }

    public InstantMessage getInstantMessage() {
        return instantMessage;
    }

    public DLLHelper getDllHelper() {
        return dllHelper;
    }

    public Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    public String getUdid() {
        return deviceProvider.getUdid();
    }

    /**
     * Reads the vending id as JSON and returns its "udid" string. optString gives "" when the key
     * is absent, and null is returned for a null vending id or text that is not JSON.
     */
    public String parseUdid() {
        String vendingId = getVendingId();
        if (vendingId == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(vendingId);
            return json.optString("udid");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDeviceModel() {
        return deviceProvider.getDeviceModel();
    }


    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Map<String, String> getVendingIds() {
        return deviceProvider.getVendingIds();
    }

    public String getVendingId() {
        return deviceProvider.getVendingId();
    }

    public void setVendingId(String vendingId) {
        deviceProvider.setVendingId(vendingId);
    }

    public String getChannelId() {
        return deviceProvider.getChannelId();
    }

    /**
     * Contexts that are not an Activity are ignored. The same activity is not bound twice, so its
     * class name is recorded once per switch.
     */
    public void bindActivity(Context context) {
        if (context instanceof Activity) {
            if (activityRef == null || context != activityRef.get()) {
                Activity curr = (Activity) context;
                activityRef = new WeakReference<>(curr);
                instantMessage.recordActivityClassName(curr);
            }
        }
    }

    /**
     * The user provider holds the observers and decides when to notify them.
     */
    public void addObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    public ChainedMap<String, String> getParamsWithUid(String uid) {
        return deviceProvider.buildParamsWithUid(uid);
    }

    /**
     * Null until a config load succeeds.
     */
    public ConfigModel getConfigModel() {
        return configProvider.model;
    }
}
