/*
 * Drives the one-time startup of the operate SDK. start() guards against re-entry through the
 * static initState, configures and initializes the base SDK, and installs the network, download
 * and user hooks. It then hands off to fetchConfig, which loads the server config asynchronously.
 * On success the chain sets up tracking and periodic state checks, runs an optional upgrade prompt
 * and then the maintenance notice, and only after those does notifySuccess mark the state
 * initialized and report success to the caller. On config failure the caller gets code 11, a toast
 * is shown and the app exits.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;
import android.content.DialogInterface;

import com.m.channel.writer.BlockWriter;
import com.mivaria.operate.account.apk.ClientCodeReceiver;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.initialize.periodic.StateObserver;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;
import com.mivaria.operate.upgrade.ApiUpgrade;

import java.io.File;
import java.util.Map;

public class Initializer {
    public static final int stateIdle = 0;
    public static final int stateInitializing = 1;
    public static final int stateInitialized = 2;

    /**
     * State shared by every entry point: start() moves it from idle to initializing, and
     * notifySuccess or the config-failure path moves it to initialized. Nothing in this class sets
     * it back to idle.
     */
    public static int initState = stateIdle;

    public static void installTokenHook() {
        //action-- 获取到新的token 设置给操作sdk
        NetworkContext.addAfterMiddleware((url, headers, body) -> {
            if (headers != null && headers.containsKey("Set-MToken")) {
                String token = headers.get("Set-MToken");
                OperateProvider.getInstance().getUserProvider().setToken(token);
            }
        });
    }

    public static void start(Activity activity, TheeOptions options, TheeListener callback) {
        //初始化中
        if (initState == stateInitializing) {
            AlLog.v(OperateProvider.PACKAGE_NAME + " is initializing, refuse invoke this time!!!");
            return;
        }
        //初始化完成
        if (isInitialized()) {
            AlLog.v(OperateProvider.PACKAGE_NAME + " had initialized, ignore invoke this time!!!");
            String result = Res.getString(Res.string("thee_ope_init_success_already"));
            callback.onResult(true, 0, result);
            return;
        }
        // Set before any setup work, so a second start() during the asynchronous config fetch is
        // refused by the check above.
        initState = stateInitializing;

        // 加载外部配置
        ServerApiEnv.loadExternalProperties(activity.getApplicationContext());
        //action-- 初始化sdk
        initSdk(activity, options);
        // start() only reaches here while the state is idle, and the state never returns to idle
        // in this class, so the middleware is added at most once.
        installTokenHook();
        ApiProvider.init();
        //action-- 安装下载完成监听
        setupDownloadListener();
        AlLog.v("previewMode: %s, domain: %s",
                PublicSetting.get("sdk_preview_mode", false),
                ApiProvider.domain);

        //action-- 加载配置
        fetchConfig(activity, options, callback);
    }

    /**
     * The options are filled before AlContext.init is called, and the user and property containers
     * are registered after it. Both containers read OperateProvider only when asked, so they
     * reflect current values rather than the values at init time.
     */
    public static void initSdk(Activity activity, TheeOptions options) {
        AlLog.v("init sdk with thee options: %s", options);

        AlContext.Options sdkOptions = new AlContext.Options(activity.getApplicationContext());
        // 配置sdk参数
        configureOptions(options, sdkOptions);

        // 初始化基础Sdk
        AlContext.init(sdkOptions);

        //action-- 设置用户数据
        setupUserContainer();

        setupPropertyContainer();
    }

    public static void setupPropertyContainer() {
        AlContext.withProperty(new AlContext.PropertyContainer() {
            @Override
            public String deviceId() {
                return OperateProvider.getInstance().getUdid();
            }

            @Override
            public Activity gameActivity() {
                return OperateProvider.getInstance().getActivity();
            }
        });
    }

    public static void setupUserContainer() {
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String id() {
                // Every getter re-reads the user provider on each call, so results follow the
                // current login. Nothing here checks for a missing login entity or missing user
                // info.
                return OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
            }

            @Override
            public String account() {
                return OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
            }

            @Override
            public String nick() {
                return OperateProvider.getInstance().getUserProvider().getPlatformUserInfo().getNick();
            }

            @Override
            public String token() {
                return OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
            }
        });
    }

    public static void setupDownloadListener() {
        // A successful download triggers a client code fetch. Only when both succeed is that code
        // written into the downloaded file, whose path is result.data(). Any failure is dropped
        // without a log.
        WebkitDownloader.setDownloadedListener(result -> {
            if (result.success()) {
                ClientCodeReceiver.fetchClientCode(clientCode -> {
                    if (clientCode.success()) {
                        BlockWriter.write(new File(result.data()), clientCode.data());
                    }
                });
            }
        });
    }

    /**
     * Maps the game's TheeOptions onto the base SDK options, together with a fixed program name,
     * release build type, "operate" authority, resource-based theme and animations, and server
     * headers. Crash upload is always enabled.
     */
    public static void configureOptions(TheeOptions options, AlContext.Options sdkOptions) {
        sdkOptions.appId(options.getGameId())
                .sdkProgramName(OperateProvider.PACKAGE_NAME)
                .sdkDisplayName(Res.getString(Res.string("thee_ope_init_prompt_sdk_name")))
                .sdkVersion(OperateProvider.getSdkVersion())
                .sdkBuildType("release")
                .authority("operate")
                .userAgent(ServerApiEnv.getUserAgent(options.getAppContext()))
                .userAgent(LoginContext.getInstance().getUserAgent())
                .header(ServerApiEnv.getHeaders(options.getAppContext()))
                .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .startInAnim(Res.anim("thee_ope_slide_in_right"))
                .startOutAnim(Res.anim("thee_ope_slide_out_left"))
                .finishInAnim(Res.anim("thee_ope_slide_in_left"))
                .finishOutAnim(Res.anim("thee_ope_slide_out_right"))
                .dialogAnim(Res.style("thee.Operate.Anim.Slide"))
                .compatNotchScreen(options.compatNotch())
                .uploadCrash(true)
                // 使用域名恢复策略
                .useDomainRecovery(domainPairs, checkUrls, new DomainRecovery.Listener() {
                    @Override
                    public void onDnsChanged(String hostname) {
                        Tracker.make("net_enable_http_dns")
                                .put("hostname", hostname)
                                .commit();
                    }

                    @Override
                    public void onHostChanged(String previous, String current) {
                        Tracker.make("net_domain_recovery")
                                .put("prev", previous)
                                .put("current", current)
                                .commit();
                    }
                });
    }

    /**
     * Each inner array holds two hosts that are handed to domain recovery together as one pair.
     */
    public final static String[][] domainPairs = new String[][]{
            {"fcm.primary.example", "fcm.backup.example"},
            {"mapi.primary-api.example", "mapi.backup-api.example"},
            {"pay.primary.example", "pay.backup-api.example"},
            {"res.primary.example", "res.backup.example"},
            {"file.primary-api.example", "file.backup-api.example"},
            {"sdk-event.primary.example", "sdk-event.backup.example"},
            {"sdk-stat.primary.example", "sdk-stat.backup.example"},
            {"dp.primary.example", "dp.backup.example"},
    };

    public final static String[] checkUrls = {
            "https://fcm.primary.example/check",
    };

    /**
     * Installed only after config has loaded successfully, so configured events go to the config's
     * trackUrl.
     */
    public static void setupTracker() {
        Tracker.setCommitter(new TrackEvent.Committer() {
            public final static String DEFAULT_COMMIT_URL = "https://sdk-event.primary.example/c.jpg";

            @Override
            public void commit(Map<String, String> data) {
                // Event data is merged over the device parameters, so the event's value wins on a
                // shared key. For example, device {os: a} merged with data {os: b} sends os=b.
                Map<String, String> params = OperateProvider.getInstance().getDeviceParams();
                params.putAll(data);
                ConfigModel configModel = OperateProvider.getInstance().getConfigModel();
                // Falls back to the default URL only when no config model exists.
                String commitUrl = configModel != null ? configModel.urls.trackUrl : DEFAULT_COMMIT_URL;
                Request.get().api(commitUrl).params(params).commit();
            }
        });
    }

    /**
     * Reads lintPrompt from the loaded config, so it must run after a successful config fetch, as
     * fetchConfig does. The check runs only when options enable it and receives the debug flag;
     * otherwise only a warning is logged.
     */
    public static void lintSdk(Activity activity, TheeOptions options) {
        ConfigModel.LintPrompt lintPrompt = OperateProvider.getInstance().getConfigModel().lintPrompt;
        if (options.isCheckEnable()) {
            new SdkLint(activity.getApplicationContext(), options.isDebugEnabled(), lintPrompt).check(activity);
        } else {
            AlLog.v("thee OPERATE WARNING: sdk checker disabled, check developer guide carefully...");
        }
    }

    /**
     * Every path ends with AlResult.OK, so the upgrade step never stops initialization. With code
     * 0 the listener waits until the upgrade dialog is dismissed. Codes -101 and 610 continue at
     * once. Any other code logs its message and then continues. When upgrade is disabled, the flow
     * continues immediately.
     */
    public static void checkUpgrade(ConfigModel configModel, AlListener<Void> listener) {
        if (configModel.upgrade.isEnabled()) {
            ApiUpgrade.fetch(result -> {
                switch (result.code()) {
                    case 0:
                        DialogInterface.OnDismissListener onDismissListener = dialogInterface ->
                                listener.onFinished(AlResult.OK);
                        ApiUpgrade.show(result.data(), onDismissListener);
                        break;
                    case -101:
                    case 610:
                        listener.onFinished(AlResult.OK);
                        break;
                    default:
                        AlLog.v("Quick check upgrade failed: %s", result.message());
                        listener.onFinished(AlResult.OK);
                        break;
                }
            });
        } else {
            listener.onFinished(AlResult.OK);
        }
    }

    /**
     * With maintenance enabled, the success callback and the customer-service prefetch wait until
     * the maintenance dialog is dismissed; otherwise they run at once. In both cases the startup
     * list and exit-popup requests below start immediately, without waiting for the dialog.
     */
    public static void handleMaintenance(Activity activity, ConfigModel configModel, TheeListener callback) {
        if (configModel.maintain.enabled) {
            MaintainDialog maintainDialog = new MaintainDialog(activity);
            maintainDialog.setOnDismissListener(dialogInterface -> {
                notifySuccess(callback);
                CustomerProvider.getInstance().prefetch();
            });
            maintainDialog.show();
        } else {
            notifySuccess(callback);
            CustomerProvider.getInstance().prefetch();
        }
        // 请求服务端startup列表
        Startup.requestStartups(false);
        // 加载退出活动提示信息
        QuitGame.preloadExitPopup();
    }

    public static void fetchConfig(Activity activity, TheeOptions options, TheeListener callback) {
        //action-- 获取配置
        OperateProvider.getInstance().initialize(activity, result -> {
            if (result.success()) {
                // 安装埋点监听
                setupTracker();

                // 启动周期性状态检测
                StateObserver.start();

                checkUpgrade(OperateProvider.getInstance().getConfigModel(), ignored ->
                        handleMaintenance(activity, OperateProvider.getInstance().getConfigModel(), callback));

                // Called right after checkUpgrade returns, without waiting for its listener, so
                // lint runs alongside the upgrade and maintenance steps.
                lintSdk(activity, options);

            } else {
                // On failure the state is still set to initialized. The caller receives false with
                // code 11 and the config error prompt, the same prompt is toasted, and the app is
                // exited through the provider's activity.
                initState = stateInitialized;

                String prompt = Res.getString(Res.string("thee_ope_init_config_error"));
                callback.onResult(false, 11, prompt);

                ActivityExt.toast(prompt);
                ApiMain.exitApp(OperateProvider.getInstance().getActivity());
            }
        });
    }

    public static void notifySuccess(TheeListener callback) {
        // The guard makes success reporting idempotent: the callback and the $AppStart event fire
        // at most once.
        if (isInitialized()) return;
        initState = stateInitialized;

        String result = Res.getString(Res.string("thee_ope_init_success"));
        callback.onResult(true, 0, result);
        EventReport.reportEvent("$AppStart");
    }

    public static boolean isInitialized() {
        return initState == stateInitialized;
    }

    static {
        // 初始化SDK日志工具
        AlContext.initLog(OperateProvider.PACKAGE_NAME, "release");
    }
}
