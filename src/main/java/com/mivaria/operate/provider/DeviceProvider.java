/*
 * Collects device, app, account and SDK facts and renders them as one JSON string, sent in a
 * "device" form field. buildDeviceInfo opens a JSON object and fills it. buildJsonWithUid adds the
 * UID and closes the object, and the public builders wrap the text in a one-entry map. Each build
 * reads fresh values from OperateProvider, the options and the sub-providers, except the cached
 * screen size and the version fields that init captures. Builds made before init send an empty
 * game version and code 0.
 */
package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.TimedDataSync;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

class DeviceProvider {

    public final String deviceModel;
    public final String systemVersion;
    public final NetworkType networkType;

    public final ChannelIdProvider channelIdProvider;
    public final LocalUdidProvider localUdidProvider;
    public final VendingIdsProvider vendingIdsProvider;

    /**
     * Empty string and 0 until init copies them from App.
     */
    public String gameVersion;
    public long gameVersionCode;

    /**
     * Filled lazily by getScreenSize and then kept.
     */
    public String screenSize;


    public DeviceProvider() {
        deviceModel = Device.Model;
        systemVersion = Device.SystemVersion;
        networkType = new NetworkType();
        channelIdProvider = new ChannelIdProvider();
        gameVersion = "";
        gameVersionCode = 0L;
        vendingIdsProvider = new VendingIdsProvider();
        localUdidProvider = new LocalUdidProvider();
    }

    public String getUdid() {
        return localUdidProvider.obtainUdid();
    }

    public String getChannelId() {
        return channelIdProvider.getChannelId();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Vending ids and the channel id are set up before the log line, because that line builds the
     * full JSON and reads them.
     */
    public void init() {
        vendingIdsProvider.init();
        channelIdProvider.init();
        gameVersion = App.versionName();
        gameVersionCode = App.versionCode();
        AlLog.v("DeviceProvider had init: %s", buildCurrentUidJson());
    }

    public ChainedMap<String, String> buildParamsWithUid(String uid) {
        return wrapAsDeviceParams(buildJsonWithUid(uid));
    }

    public ChainedMap<String, String> buildDefaultParams() {
        return wrapAsDeviceParams(buildCurrentUidJson());
    }


    /**
     * Returns a new map on each call, with the single key "device" holding the JSON text.
     */
    public final ChainedMap<String, String> wrapAsDeviceParams(String jsonWrapper) {
        ChainedMap<String, String> body = new ChainedMap<>();
        body.put("device", jsonWrapper);
        return body;
    }

    public String buildCurrentUidJson() {
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        // With no login the UID is an empty string, so the UID key is still written.
        String uid = loginEntity == null ? "" : loginEntity.getUid();

        return buildJsonWithUid(uid);
    }

    /**
     * buildDeviceInfo leaves the object open, so the UID goes in last and endObject closes it. A
     * JSONException returns "{}" instead of being thrown.
     */
    public final String buildJsonWithUid(String uid) {
        try {
            return buildDeviceInfo()
                    .key("UID")
                    .value(uid)
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Computed once. For example, width 1080 and height 2340 give "1080*2340"; later screen
     * changes are not picked up.
     */
    public final String getScreenSize() {
        if (screenSize == null) {
            screenSize = Res.screenWidth() + "*" + Res.screenHeight();
        }
        return screenSize;
    }

    /**
     * Returns the stringer with the object still open, so callers must add keys and call
     * endObject.
     */
    public final JSONStringer buildDeviceInfo() throws JSONException {
        UserProvider up = OperateProvider.getInstance().getUserProvider();
        TheeOptions options = TheeOperate.getOptions();
        boolean debug = options != null && options.isDebugEnabled();
        JSONStringer info = new JSONStringer();
        AntiPresenter presenter = OperateProvider.getInstance().getAntiPresenter();

        boolean builtin = DLLImplApk.singleton().isBuiltinMode();

        // In builtin mode the DLL version is an empty string; otherwise it is the version code as
        // text.
        String dllVersion = builtin ? "" : String.valueOf(DLLImplApk.singleton().getVersionCode());

        // Without options, GAME_KEY and DEBUG are empty; otherwise DEBUG is "true" or "false".
        // Without an anti presenter, IS_REAL_NAME is false and both status fields are -1.
        info.object()
                .key("DEVICE_IDENTIFIER").value(getUdid())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(OperateProvider.getSdkVersion())
                .key("GAME_KEY").value(options == null ? "" : options.getGameId())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("DLL_VERSION_CODE").value(dllVersion)
                .key("BID").value(AlContext.appContext().getPackageName())
                .key("RUNTIME").value(App.runtime())
                .key("CERT_MD5").value(App.certMd5())
                .key("CANAL_IDENTIFIER").value(channelIdProvider.getChannelId())
                .key("DEBUG").value(options == null ? "" : String.valueOf(debug))
                .key("ACCOUNT").value(up.getUserInfo().getAccount())
                .key("IS_REAL_NAME").value(presenter != null && presenter.isAntiActive())
                .key("ID_CARD_STATUS").value(presenter == null ? -1 : presenter.getModelCount())
                .key("VERIFY_STATUS").value(presenter == null ? -1 : presenter.getModelState())
                .key("LOGIN_TYPE").value(SdkPreference.get("KEY_LOGIN_SOURCE", ""));

        // Each vending id is written under its key in upper case, so a key "abc" becomes "ABC".
        for (Map.Entry<String, String> entry : OperateProvider.getInstance().getVendingIds().entrySet()) {
            info.key(entry.getKey().toUpperCase()).value(entry.getValue());
        }
        String serverId = "";
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        if (provider != null) {
            serverId = provider.getServer();
        }

        // SERVER_SERIAL is written only when the user provider returns a non-empty server.
        if (!TextUtils.isEmpty(serverId)) {
            info.key("SERVER_SERIAL").value(serverId);
        }

        // With auto pre-init on and pre-init not enabled, the object ends here. It then lacks the
        // screen, model, system, ROM, vending version and network fields.
        if (OperateProvider.getInstance().isAutoPreInit() && !OperateProvider.getInstance().isPreInitEnabled()) {
            return info;
        }

        return info.key("SCREEN_RESOLUTION").value(getScreenSize())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(systemVersion)
                .key("SYSTEM_VERSION").value(Device.SystemVersion)
                .key("ROM_TYPE").value(Device.romType())
                .key("VENDING_VERSION").value(App.vendingAppVersionNameCache())
                .key("NETWORK_TYPE").value(networkType.get());

    }

    public void setVendingId(String vendingId) {
        vendingIdsProvider.setVendingId(vendingId);
    }


    public Map<String, String> getVendingIds() {
        return vendingIdsProvider.getVendingIds();
    }

    public String getVendingId() {
        return vendingIdsProvider.getVendingId();
    }

    /**
     * fetch supplies the name of the current network type. 60 * 1000, that is 60000 ms, goes to
     * TimedDataSync, which decides when fetch runs.
     */
    public static class NetworkType extends TimedDataSync<String> {

        public NetworkType() {
            super(60 * 1000);
        }

        @Override
        public String fetch() {
            return Device.networkType().name;
        }
    }
}
