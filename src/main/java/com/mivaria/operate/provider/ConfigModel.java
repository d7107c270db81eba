/*
 * Parses the online config into one object per section and replaces every section on each parse,
 * so no section field is ever null. Each section class reads its own keys from the object that
 * part returns and falls back to defaults for any key that is absent. The no-argument constructor
 * parses an empty object, which gives a config of pure defaults that readers can use before the
 * server answers. isSuccess decides whether a response counts, and only then is parse given the
 * object to read.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The online config ({@code API_PREFIX + "conf"}), parsed from the object under "result". Every part
 * is always present: a part missing from the response gets its defaults, so readers need no null
 * checks. The JSON keys are the snake_case forms of the fields, e.g.
 * <pre>
 * {"game_id": "1", "game_key": "k", "network": {"restore_secs": 3600, "check_api": "..."},
 *  "statistics": {"foreground_tick": 5, "server_time": 1765700000}, "im": {"enabled": false}, ...}
 * </pre>
 */
public class ConfigModel implements ResponseModel {

    /**
     * optString yields "" for a missing key, never null.
     */
    public String gameId;
    public String gameKey;

    public Network network;
    public Display display;
    public Im im;
    public Upload upload;
    public ImCompanion imCompanion;
    public Statistics statistics;
    public Urls urls;
    public Upgrade upgrade;
    public Maintain maintain;
    public LintPrompt lintPrompt;
    public Login login;
    public Popups popups;
    public Features features;
    public Account account;
    public AccountConfig accountConfig;
    public AccountSelectorConfig accountSelectorConfig;
    public OneKey oneKey;
    public Anti anti;
    public Health health;
    public BallConfig ballConfig;
    public ChatConfig chatConfig;
    public UserCenterPages userCenterPages;
    public PayConfig payConfig;
    public PayInfo payInfo;
    public Game game;
    public GameConfig gameConfig;
    public Mtag mtag;
    /** The companion app's download info, read by VendingAppDownloadModel.parse. */
    public JSONObject vendingApp;

    /**
     * Produces a usable all-default config, e.g. foregroundTick 5 and IM disabled, before any
     * response has been parsed.
     */
    public ConfigModel() {
        parse(new JSONObject());
    }

    @Override
    public boolean isSuccess(int http, JSONObject json) {
        // A response counts only when code is 0 and result is not empty. The HTTP status passed in
        // is not consulted.
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Every call rebuilds every section, so nothing from an earlier parse survives, even for
        // sections the new response leaves out.
        gameId = json.optString("game_id");
        gameKey = json.optString("game_key");
        network = new Network(part(json, "network"));
        display = new Display(part(json, "display"));
        im = new Im(part(json, "im"));
        upload = new Upload(part(json, "upload"));
        imCompanion = new ImCompanion(part(json, "im_companion"));
        statistics = new Statistics(part(json, "statistics"));
        urls = new Urls(part(json, "urls"));
        upgrade = new Upgrade(part(json, "upgrade"));
        maintain = new Maintain(part(json, "maintain"));
        lintPrompt = new LintPrompt(part(json, "lint_prompt"));
        login = new Login(part(json, "login"));
        popups = new Popups(part(json, "popups"));
        features = new Features(part(json, "features"));
        account = new Account(part(json, "account"));
        accountConfig = new AccountConfig(part(json, "account_config"));
        accountSelectorConfig = new AccountSelectorConfig(part(json, "account_selector_config"));
        oneKey = new OneKey(part(json, "one_key"));
        anti = new Anti(part(json, "anti"));
        health = new Health(part(json, "health"));
        ballConfig = new BallConfig(part(json, "ball_config"));
        chatConfig = new ChatConfig(part(json, "chat_config"));
        userCenterPages = new UserCenterPages(part(json, "user_center_pages"));
        payConfig = new PayConfig(part(json, "pay_config"));
        payInfo = new PayInfo(part(json, "pay_info"));
        game = new Game(part(json, "game"));
        gameConfig = new GameConfig(part(json, "game_config"));
        mtag = new Mtag(part(json, "mtag"));
        // Kept as raw JSON, and an empty object when the key is absent.
        vendingApp = part(json, "vending_app");
    }

    /**
     * Substitutes an empty object for a missing or non-object value, e.g. "network": "x" gives {},
     * so the section constructors never see null.
     */
    public static JSONObject part(JSONObject json, String key) {
        JSONObject part = json.optJSONObject(key);
        return part == null ? new JSONObject() : part;
    }

    public static class Network {
        /** Seconds before a recovered domain is switched back. */
        public final long restoreMs;
        /** A URL that answers 200 while the network is usable. */
        public final String checkApi;

        public Network(JSONObject json) {
            // Falls back to NetworkContext.RESTORE_SECS when the key is absent or not a number,
            // and stores the value exactly as read.
            restoreMs = json.optLong("restore_secs", NetworkContext.RESTORE_SECS);
            checkApi = json.optString("check_api");
        }
    }

    public static class Display {
        /** "1" turns notch handling off, "2" on, anything else keeps the game's option. */
        public final String notchSetting;

        public Display(JSONObject json) {
            // Defaults to "0", which falls into the case that keeps the game's own option.
            notchSetting = json.optString("notch_setting", "0");
        }
    }

    public static class Im {
        public final boolean enabled;
        public final String appKey;
        public final String appSecret;
        public final String uploadApi;

        public Im(JSONObject json) {
            // Off by default, so IM stays disabled when the section is missing.
            enabled = json.optBoolean("enabled", false);
            appKey = json.optString("app_key");
            appSecret = json.optString("app_secret");
            uploadApi = json.optString("upload_api");
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            // appSecret is left out of the text.
            return "Im{enabled=" + enabled + ", appKey='" + appKey + "', uploadApi='" + uploadApi + "'}";
        }
    }

    public static class Upload {
        public final String uploadUrl;

        public Upload(JSONObject json) {
            uploadUrl = json.optString("upload_url");
        }
    }

    public static class ImCompanion {
        public final String indexUrl;

        public ImCompanion(JSONObject json) {
            indexUrl = json.optString("index_url");
        }
    }

    public static class Statistics {
        /** Seconds between foreground samples. */
        public final long foregroundTick;
        /** The server's clock when it answered, null when it sent none. */
        public final Date serverTime;

        public Statistics(JSONObject json) {
            // 5 seconds when absent, the same fallback StateObserver.start uses when there is no
            // config.
            foregroundTick = json.optLong("foreground_tick", 5);
            long seconds = json.optLong("server_time", 0);
            // server_time is in seconds, so 1765700000 becomes a Date at 1765700000000 ms. A value
            // of 0, a negative value or a missing key gives null.
            serverTime = seconds > 0 ? new Date(seconds * 1000) : null;
        }
    }

    public static class Urls {
        public final String trackUrl;

        public Urls(JSONObject json) {
            // The built-in track URL stands when the key is absent.
            trackUrl = json.optString("track_url", "https://sdk-event.primary.example/c.jpg");
        }
    }

    public static class Upgrade {
        public final boolean enabled;

        public Upgrade(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class Maintain {
        public final boolean enabled;
        public final boolean closable;
        public final String title;
        public final String content;

        public Maintain(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
            // Closable unless the server says otherwise. The notice itself stays off unless
            // enabled is true.
            closable = json.optBoolean("closable", true);
            title = json.optString("title");
            content = json.optString("content");
        }
    }

    public static class LintPrompt {
        public final String title;
        public final String message;
        public final String helpUrl;

        public LintPrompt(JSONObject json) {
            title = json.optString("title");
            message = json.optString("message");
            helpUrl = json.optString("help_url");
        }
    }

    public static class Login {
        public final boolean reviewProtocolEnabled;
        public final boolean packageLoginEnabled;
        public final boolean storageLoginEnabled;
        public final VendingLogin vendingLogin;

        public Login(JSONObject json) {
            reviewProtocolEnabled = json.optBoolean("review_protocol_enabled", false);
            packageLoginEnabled = json.optBoolean("package_login_enabled", false);
            storageLoginEnabled = json.optBoolean("storage_login_enabled", false);
            // The nested part gives an all-default VendingLogin, disabled with no SDK limit, when
            // the key is missing.
            vendingLogin = new VendingLogin(part(json, "vending_login"));
        }

        public static class VendingLogin {
            public final boolean enabled;
            /** Android SDK_INT from which vending login is off; 0 for no limit. */
            public final int sdkLimit;
            public final List<Integer> sdkBlacklist = new ArrayList<>();
            public final List<String> deviceBlacklist = new ArrayList<>();

            public VendingLogin(JSONObject json) {
                enabled = json.optBoolean("enabled", false);
                // 0 means no limit.
                sdkLimit = json.optInt("sdk_limit", 0);
                JSONArray sdks = json.optJSONArray("sdk_blacklist");
                // The loop condition tests for null on each pass, so a missing array leaves the
                // list empty. optInt turns a non-numeric entry into 0.
                for (int i = 0; sdks != null && i < sdks.length(); i++) {
                    sdkBlacklist.add(sdks.optInt(i));
                }
                JSONArray devices = json.optJSONArray("device_blacklist");
                for (int i = 0; devices != null && i < devices.length(); i++) {
                    deviceBlacklist.add(devices.optString(i));
                }
            }
        }
    }

    public static class Popups {
        public final StoragePermissionPopup storagePermission;

        public Popups(JSONObject json) {
            // The nested part keeps storagePermission non-null, with empty texts, even when popups
            // lacks it.
            storagePermission = new StoragePermissionPopup(part(json, "storage_permission"));
        }
    }

    public static class StoragePermissionPopup {
        public final String title;
        public final String message;
        public final String positiveText;

        public StoragePermissionPopup(JSONObject json) {
            title = json.optString("title");
            message = json.optString("message");
            positiveText = json.optString("positive_text");
        }
    }

    public static class Features {
        public final boolean clientCodeEnabled;

        public Features(JSONObject json) {
            clientCodeEnabled = json.optBoolean("client_code_enabled", false);
        }
    }

    public static class Account {
        public final boolean defaultLoginEnabled;

        public Account(JSONObject json) {
            defaultLoginEnabled = json.optBoolean("default_login_enabled", false);
        }
    }

    public static class AccountConfig {
        public final boolean enabled;

        public AccountConfig(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
        }
    }

    public static class AccountSelectorConfig {
        public final boolean showDefaultAccount;
        public final boolean showRoles;

        public AccountSelectorConfig(JSONObject json) {
            showDefaultAccount = json.optBoolean("show_default_account", false);
            showRoles = json.optBoolean("show_roles", false);
        }
    }

    public static class OneKey {
        public final String clientId;

        public OneKey(JSONObject json) {
            clientId = json.optString("client_id");
        }
    }

    public static class Anti {
        /** Seconds of play between duration reports. */
        public final int interval;
        public final int retryTimes;
        /** Seconds between retries. */
        public final int retryDelay;
        public final String ptid;
        public final String signSecret;
        public final boolean signRequired;

        public Anti(JSONObject json) {
            // 300 seconds between reports when the server sends no interval.
            interval = json.optInt("interval", 300);
            // No retries unless the server sets retry_times.
            retryTimes = json.optInt("retry_times", 0);
            retryDelay = json.optInt("retry_delay", 5);
            ptid = json.optString("ptid");
            signSecret = json.optString("sign_secret");
            // False unless the server sets it.
            signRequired = json.optBoolean("sign_required", false);
        }
    }

    public static class Health {
        public final boolean enabled;
        public final int maxFailTimes;
        /** {"buttons":[{name, func, popup_id}, {name, func, popup_id}]} */
        public final JSONObject buttons;
        public final String message;

        public Health(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
            // 3 when absent.
            maxFailTimes = json.optInt("max_fail_times", 3);
            // Kept as raw JSON, and an empty object when the key is missing, so readers can look
            // up "buttons" directly.
            buttons = part(json, "buttons");
            message = json.optString("message");
        }
    }

    public static class BallConfig {
        public final boolean enabled;
        /** The URL the user center opens. */
        public final String title;

        public BallConfig(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
            // Empty when absent, like every string field read through optString here.
            title = json.optString("title");
        }
    }

    public static class ChatConfig {
        public final boolean enabled;

        public ChatConfig(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class UserCenterPages {
        public final String couponPage;
        public final String myCouponPage;

        public UserCenterPages(JSONObject json) {
            couponPage = json.optString("coupon_page");
            myCouponPage = json.optString("my_coupon_page");
        }
    }

    public static class PayConfig {
        /** The cashier page. */
        public final String url;

        public PayConfig(JSONObject json) {
            url = json.optString("url");
        }
    }

    public static class PayInfo {
        public final String body;

        public PayInfo(JSONObject json) {
            body = json.optString("body");
        }
    }

    public static class Game {
        public final String name;
        public final String clientId;

        public Game(JSONObject json) {
            name = json.optString("name");
            clientId = json.optString("client_id");
        }
    }

    public static class GameConfig {
        public final String key;

        public GameConfig(JSONObject json) {
            // Empty string when the game_config section or its key is missing.
            key = json.optString("key");
        }
    }

    public static class Mtag {
        public final String id;

        public Mtag(JSONObject json) {
            id = json.optString("id");
        }
    }
}
