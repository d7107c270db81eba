package com.mivaria.operate.dll;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.dll.WebClient.HttpTool;
import com.mivaria.operate.dll.WebClient.MyWebViewClientInterface;
import com.mivaria.operate.dll.WebClient.MyWebViewClientSystem;
import com.mivaria.operate.dll.WebClient.SpeedConf;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.dll.WebClient.WebEngineInfo;
import com.mivaria.operate.initialize.ServerApiEnv;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import top.canyie.pine.Pine;
import top.canyie.pine.callback.MethodHook;

public class WebEnginePreHook {

    public static boolean enabled = false;
    public static final String TAG = "OPERATE";


    public static final String API_DOMAIN_KEY = "sdk_api_domain";
    public static final String API_VERSION_KEY = "sdk_api_version";

    public static final String DEFAULT_API_DOMAIN = "https://api.gamesdk.example";
    public static final String DEFAULT_API_VERSION = "1.0";


    public static boolean applyWebEngineHook(String filename, String changeword, String replaceword) {
        AlLog.v("[GT] apply web engine hook");
        WebEngineConf.getInstance().setFilename(filename);
        WebEngineConf.getInstance().setChangeword(changeword);
        WebEngineConf.getInstance().setReplaceword(replaceword);
        Log.e(TAG, "[GT] apply web engine success");
        try {
            Pine.hook(WebView.class.getDeclaredMethod("setWebViewClient", WebViewClient.class), new MethodHook() {
                @Override
                public void afterCall(Pine.CallFrame callFrame) throws Throwable {
                    super.afterCall(callFrame);
                }

                @Override
                public void beforeCall(Pine.CallFrame callFrame) throws Throwable {
                    super.beforeCall(callFrame);
                    AlLog.v("[GT] Hook apply web engine success");
                    Log.e(TAG, "[GT] Hook apply web engine success");
                    WebViewClient client = (WebViewClient) callFrame.args[0];
                    if (!client.getClass().getName().contains("com.mivaria.operate.support")) {
                        Log.e(TAG, "[GT] 当前hook的client是：" + client.getClass().getName());
                        AlLog.v("[GT] 当前hook的client是：" + client.getClass().getName());
                        MyWebViewClientSystem replaceWebViewClient = new MyWebViewClientSystem();
                        callFrame.args[0] = replaceWebViewClient;
                    }
                }
            });
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static void changewebspeed(double speed) {
        AlLog.v("[GT] change speed: value = " + speed);
        if (speed == 0) {
            speed = 0.1;
        }
        if (webClientInterface != null) {
            webClientInterface.changespped(speed);
        }

    }

    public static MyWebViewClientInterface webClientInterface;


    public static void setMyWebViewClientInterface(MyWebViewClientInterface webClientInterface) {
        WebEnginePreHook.webClientInterface = webClientInterface;
    }


    public static void preHook(final Context context, final int value) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ServerApiEnv.loadExternalProperties(context);
        AlContext.initLog(TAG, "release");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String api = String.format("%s/stk/sdk/v%s/%s", preferences.getString(API_DOMAIN_KEY, DEFAULT_API_DOMAIN), preferences.getString(API_VERSION_KEY, DEFAULT_API_VERSION), "tool-gameFeature");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isWebSpeedUp = false;
                try {
                    String game_package;
                    int game_version_code;
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    game_package = info.packageName;
                    game_version_code = info.versionCode;
                    StringBuilder params = new StringBuilder();
                    params.append("game_package=" + game_package);
                    params.append("&game_version_code=" + game_version_code);
                    params.append("&sdk_version_code=" + value);
                    AlLog.v("[GT] preHook request body: %s", params);
                    String responseBody = HttpTool.doPostRequest(context, api, params.toString());
                    if (!TextUtils.isEmpty(responseBody)) {
                        AlLog.d("[GT] preHook responseData = " + responseBody);
                        JSONObject result = (new JSONObject(responseBody)).optJSONObject("result");
                        if (result != null) {
                            SpeedConf conf = new SpeedConf(result);
                            if (conf.initType.type == 1) {
                                String changeword = conf.initType.changeWord;
                                String replaceword = conf.initType.replaceWord;
                                if (!TextUtils.isEmpty(changeword) && !TextUtils.isEmpty(replaceword)
                                        && !TextUtils.isEmpty(conf.initType.fileName)) {
                                    if (conf.webRulesFirst == 0) {
                                        WebEngineConf.getInstance().setFilename(conf.initType.fileName);
                                        WebEngineConf.getInstance().setChangeword(changeword);
                                        WebEngineConf.getInstance().setReplaceword(replaceword);

                                    } else {
                                        WebEngineConf.getInstance().setIs_default(true);
                                        //cc
                                        if (conf.ccWeb != null) {
                                            WebEngineInfo webEngineInfocc = new WebEngineInfo(TextUtils.isEmpty(conf.ccWeb.matchReg) ?
                                                    "(.*)([/_])cc(.|-)?[0-9a-z]*.js$"
                                                    : conf.ccWeb.matchReg,

                                                    TextUtils.isEmpty(conf.ccWeb.changeWord) ?
                                                            "t*=this.timeScale;"
                                                            : conf.ccWeb.changeWord,

                                                    TextUtils.isEmpty(conf.ccWeb.replaceWord) ?
                                                            "t*=this.timeScale*window.JObject.getTimescale();"
                                                            : conf.ccWeb.replaceWord
                                            );
                                            WebEngineConf.getInstance().setWebinfocc(webEngineInfocc);
                                        }
                                        //laya
                                        if (conf.layaWeb != null) {
                                            WebEngineInfo webEngineInfolaya = new WebEngineInfo(TextUtils.isEmpty(conf.layaWeb.matchReg) ?
                                                    "(.*)((laya[-a-z0-9]*|engine|login|spine-core(.*))(?!\\.json)(.core|.min|.js)|Game(Main|Enter)|boudle|system.js)(.*)"
                                                    : conf.layaWeb.matchReg,

                                                    TextUtils.isEmpty(conf.layaWeb.changeWord) ?
                                                            "this._lastTimer)*this.scale"
                                                            : conf.layaWeb.changeWord,

                                                    TextUtils.isEmpty(conf.layaWeb.replaceWord) ?
                                                            "this._lastTimer)*this.scale*window.JObject.getTimescale()"
                                                            : conf.layaWeb.replaceWord
                                            );
                                            WebEngineConf.getInstance().setWebinfolaya(webEngineInfolaya);
                                        }

                                        //cocos
                                        if (conf.cocosWeb != null) {
                                            WebEngineInfo webEngineInfococos = new WebEngineInfo(TextUtils.isEmpty(conf.cocosWeb.matchReg) ?
                                                    "cocos2d-js-min" :
                                                    conf.cocosWeb.matchReg,

                                                    TextUtils.isEmpty(conf.cocosWeb.changeWord) ?
                                                            "this._lastUpdate=t" :
                                                            conf.cocosWeb.changeWord,

                                                    TextUtils.isEmpty(conf.cocosWeb.replaceWord) ?
                                                            "this._lastUpdate=t,this._deltaTime*=window.JObject.getTimescale()" :
                                                            conf.cocosWeb.replaceWord
                                            );
                                            WebEngineConf.getInstance().setWebinfococos(webEngineInfococos);
                                        }

                                        //egret
                                        if (conf.egretWeb != null) {
                                            WebEngineInfo webEngineInfo_egret = new WebEngineInfo(TextUtils.isEmpty(conf.egretWeb.matchReg) ?
                                                    "(.*)((egret|engine|initial|dexie)(.min|_merge))(.*)" :
                                                    conf.egretWeb.matchReg,

                                                    TextUtils.isEmpty(conf.egretWeb.changeWord) ?
                                                            "null"
                                                            : conf.egretWeb.changeWord,

                                                    TextUtils.isEmpty(conf.egretWeb.replaceWord) ?
                                                            "null"
                                                            : conf.egretWeb.replaceWord
                                            );
                                            WebEngineConf.getInstance().setWebinfo_egret(webEngineInfo_egret);

                                        }
                                    }
                                    isWebSpeedUp = true;
                                }

                            }

                        }
                    }

                } catch (Exception e) {
                    //异常不处理
                }

                countDownLatch.countDown();
                WebEngineConf.getInstance().setIsWebSpeedUp(isWebSpeedUp);
            }
        }).start();

        try {
            boolean finished = countDownLatch.await(3, TimeUnit.SECONDS);  //计数为0或者超时，接口会立刻返回
            if (!finished) {
                WebEngineConf.getInstance().setIsWebSpeedUp(false);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
