/*
 * Holds one shared set of game tools (the clicker controller, speedup and floater) together with
 * the provider of their remote configuration. init fetches that configuration, then starts the
 * floater and applies the speedup settings before it reports a result code. getSwitches,
 * getSpeedupState and applySpeedupConfig read the loaded configuration afterwards, so they depend
 * on a successful fetch; the two JSON getters return an empty object before one. createNativeApi
 * stores the JavaScript bridge that getNativeApi returns later.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.os.Build;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTool {
    /**
     * Created eagerly when the class loads; OperateImpl and OperateImplNative both reach the tools
     * through this object via getInstance.
     */
    public static final GameTool instance = new GameTool();
    public final GameToolProvider provider;
    public final ClickerController clicker;
    public final Speedup speedup;
    public final Floater floater;


    /**
     * Null until createNativeApi runs; each later call replaces it with a new bridge bound to that
     * call's callback.
     */
    public OperateImplNative nativeApi;


    public GameTool() {
        provider = new GameToolProvider();
        clicker = new ClickerController();
        speedup = new Speedup();
        floater = new Floater();
    }


    public static GameTool getInstance() {
        return instance;
    }


    /**
     * Ends the current clicker scheme with the same true flag that releaseTools passes.
     */
    public void destroyClicker() {
        getClicker().finishScheme(true);
    }


    public ClickerController getClicker() {
        return clicker;
    }


    public GameToolProvider getProvider() {
        return provider;
    }


    public Floater getFloater() {
        return floater;
    }


    public Speedup getSpeedup() {
        return speedup;
    }


    /**
     * Returns an empty object when no configuration has loaded yet.
     */
    public JSONObject getSwitches() {
        JSONObject jsonObject = new JSONObject();
        GameToolConf conf = provider.getConf();
        if (conf != null) {
            try {
                // Speedup and floater are offered only when the primary ABI is not x86; for
                // example, a switched-on speedup on an x86_64 device reports false, while the
                // clicker switch passes through unchanged.
                jsonObject.put("SpeedupSwitch", conf.speedupConfig.switched && isNonX86Device());
                jsonObject.put("ClickerSwitch", conf.clickerConfig.switched);
                jsonObject.put("FloatSwitch", conf.floaterConfig.switched && isNonX86Device());
            } catch (JSONException ignored) {
            }
        }
        return jsonObject;
    }


    public JSONObject getSpeedupState() {
        JSONObject jsonObject = new JSONObject();
        GameToolConf conf = provider.getConf();
        if (conf != null) {
            try {
                // Enabled needs both the remote switch and speedup support on this device; putOpt
                // leaves a key out when its value is null.
                jsonObject.putOpt("speedup_enabled", conf.speedupConfig.switched && speedup.isSupported());
                jsonObject.putOpt("speedup_badge_icon", conf.assistIcon);
            } catch (JSONException ignored) {
            }
        }
        return jsonObject;
    }


    public final boolean isNonX86Device() {
        // Only the first, preferred ABI is checked, so a device that lists x86 first but also
        // supports ARM still counts as x86.
        return !Build.SUPPORTED_ABIS[0].contains("x86");
    }


    public final void applySpeedupConfig(Activity activity) {
        // Dereferences the loaded configuration directly, so this must run after a successful
        // fetch, as init ensures by calling it only with a non-null conf.
        SpeedupConfig speedupConfig = GameTool.getInstance().getProvider().getConf().speedupConfig;
        if (speedupConfig.switched) {
            if (speedup.canSpeedup(activity)) {
                if (speedupConfig.running) {
                    ImplEventId.EventAttribute.referrer = DLLRes.getString(Res.string("thee_ope_event_str_start_up"));
                    speedup.startOnLaunch(activity);
                }

                if (speedupConfig.minimalMode) {
                    speedup.enterMinimalMode(activity, null, null);
                }
            }
        } else {
            // With speedup switched off remotely, web speedup is switched off in the web engine
            // settings as well.
            WebEngineConf.getInstance().setIsWebSpeedUp(false);
        }
    }


    public void init(final Activity activity, final IOperate.Callback callback) {
        // The provider keeps its previous configuration when a fetch fails, so conf here is null
        // only if no fetch has succeeded yet; 0 reports success and 3 reports no configuration.
        provider.fetchConf(new GameToolProvider.Callback() {
            @Override
            public void onConfLoaded(GameToolConf conf) {
                if (conf != null) {
                    GameTool.this.startFloater(activity, conf.floaterConfig);
                    GameTool.this.applySpeedupConfig(activity);
                    callback.onResult(0);
                } else {
                    callback.onResult(3);
                }
            }
        });
    }


    /**
     * Releases speedup for the given activity, then ends any clicker scheme the same way
     * destroyClicker does.
     */
    public void releaseTools(Activity activity) {
        speedup.release(activity);
        clicker.finishScheme(true);
    }


    public OperateImplNative createNativeApi(IOperate.Args args) {
        // Binds the bridge to the caller's callback so that tool results reported later can travel
        // back through it.
        nativeApi = new OperateImplNative(args.callback());
        return nativeApi;
    }


    public OperateImplNative getNativeApi() {
        return nativeApi;
    }


    public final void startFloater(Activity activity, FloaterConfig config) {
        floater.init(activity, config);
        // Each floater exception is logged with its message through this handler.
        floater.setExceptionHandler(e -> AlLog.e(e, "[GT] floater exception: %s", e.getMessage()));
    }
}
