/*
 * STAND-IN for the SDK's own backend (sign-in, billing, config, anti-addiction, content), which can't be had here.
 * It is not a rebuild: a small HTTP server on a free loopback port that answers the calls the SDK's jobs make, computed
 * from each request: an account table in memory, tokens it issued, SMS codes it issued, orders it creates and leaves
 * unpaid (only a test's own call to markPaid pays one), real-name records from what the dialog sends, and config values
 * from the file it ships (stubs/resources/backend/standin.json). It serves its plain pages, images and packages from
 * stubs/resources/backend/files under /files/. Start it alone with
 *   java -cp <classes> backend.StandInServer [port]
 * and point the SDK at it with sdk_ext.properties (see writeExternalProperties).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    static final String AES = "AES/CBC/PKCS5Padding";

    final HttpServer server;
    /** The data of standin.json; a test may change it as one edits the file. */
    public final JSONObject file;
    final KeyPair keyPair;
    final SecureRandom random = new SecureRandom();

    /** username -> account */
    final Map<String, User> users = new ConcurrentHashMap<>();
    /** uid -> account */
    final Map<String, User> byUid = new ConcurrentHashMap<>();
    /** MTOKEN -> uid */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** client code -> uid */
    final Map<String, String> clientCodes = new ConcurrentHashMap<>();
    /** one-key token -> the mobile it was issued for */
    final Map<String, String> oneKeyTokens = new ConcurrentHashMap<>();
    /** mobile -> last SMS code issued */
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** X-T session token -> "key|iv" */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** device identifier -> version of the agreement accepted on it */
    final Map<String, Integer> accepted = new ConcurrentHashMap<>();
    /** every call, in order: "name" of the endpoint */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    static class User {
        String uid, username, password, mobile, realname = "", idcard = "";
        /** seconds played, as the heartbeats told */
        long played;
        /** heartbeat session (the token its first answer issued) -> the running total its heartbeats reported */
        final Map<String, Long> reported = new ConcurrentHashMap<>();
        final List<JSONObject> accounts = new ArrayList<>();
        /** clicker schemes by id */
        final java.util.TreeMap<Integer, JSONObject> schemes = new java.util.TreeMap<>();
        /** ids of the coupons the player took */
        final List<Integer> coupons = new ArrayList<>();
        /** types of the red-dot notices the player read */
        final List<String> read = new ArrayList<>();
    }

    public StandInServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext("/files/", this::serveFile);
        // "{origin}" in the file stands for this server's own origin (its pages, images and packages)
        file = new JSONObject(read(StandInServer.class.getResourceAsStream("/backend/standin.json")).replace("{origin}", origin()));
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The public key that the SDK must trust to read the conf-tok token (PEM body, Base64). */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** Writes <dir>/sdk_ext.properties, the setting that points the SDK at this server. */
    public void writeExternalProperties(File dir) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("sdk_api_domain", origin());
        properties.setProperty("sdk_api_version", "2.0");
        properties.setProperty("key_dll_strategy", "Builtin");
        properties.setProperty("sdk_api_public_key", publicKey());
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "sdk_ext.properties"))) {
            properties.store(out, "points the SDK at the backend stand-in");
        }
    }

    /** The SMS code last sent to a mobile (what a phone would receive). */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Test hook: the payment of an order arrived. Nothing else marks an order paid. */
    public void markPaid(String orderId) throws Exception {
        orders.get(orderId).put("status", 0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String session = exchange.getRequestHeaders().getFirst("X-T");
        byte[] raw = read(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8);
        boolean crypted = session != null && sessions.containsKey(session) && path.contains("v2.0") && matchesInclude(path);
        if (crypted && raw.length > 0) {
            raw = aes(Cipher.DECRYPT_MODE, session, Base64.getDecoder().decode(raw));
        }
        Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
        p.putAll(form(new String(raw, StandardCharsets.UTF_8)));
        String token = exchange.getRequestHeaders().getFirst("MTOKEN");
        p.put("MTOKEN", token != null ? token : p.containsKey("MTOKEN") ? p.get("MTOKEN") : p.getOrDefault("token", ""));
        calls.add(name);
        JSONObject reply;
        try {
            reply = answer(name, p);
        } catch (Exception e) {
            reply = fail(500, String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        String type = "application/json; charset=UTF-8";
        if (crypted) {
            body = Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, session, body));
            type += "; xcrypt=1";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** GET/HEAD /files/<name>: the file stubs/resources/backend/files/<name>, from the byte a Range asks for. */
    void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        InputStream in = name.contains("..") ? null : StandInServer.class.getResourceAsStream("/backend/files/" + name);
        calls.add("files/" + name);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = bytes(in);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Math.min(body.length, parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
        String ext = name.substring(name.lastIndexOf('.') + 1);
        exchange.getResponseHeaders().set("Content-Type", ext.equals("html") ? "text/html; charset=UTF-8"
                : ext.equals("png") ? "image/png" : ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length - from));
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : body.length - from);
        if (!head) {
            exchange.getResponseBody().write(body, from, body.length - from);
        }
        exchange.close();
    }

    JSONObject answer(String name, Map<String, String> p) throws Exception {
        User user = byUid.get(tokens.getOrDefault(p.get("MTOKEN"), ""));
        switch (name) {
            case "conf-tok":
                return ok(new JSONObject().put("d", issueSessionToken()));
            case "conf-enableUri":
                return ok(new JSONObject().put("uri", file.getJSONObject("uri")));
            case "conf":
                if ("customer".equals(p.get("func"))) { // init fetches it before any login; the page gets the player from the SDK
                    return ok(new JSONObject().put("customer", file.getJSONObject("customer")));
                }
                JSONObject config = new JSONObject(file.getJSONObject("config").toString());
                config.getJSONObject("network").put("check_api", origin() + "/check");
                config.put("urls", new JSONObject().put("track_url", origin() + "/track"));
                return ok(config.put("statistics", config.getJSONObject("statistics").put("server_time", System.currentTimeMillis() / 1000)));
            case "check":
            case "track":
                return ok(new JSONObject().put("up", 1));
            case "label-single":
                JSONObject label = file.getJSONObject("labels").optJSONObject(p.get("key"));
                return label == null ? fail(1, "no such label") : ok(label);
            case "password-login":
                return passwordLogin(p.get("username"), p.get("password"));
            case "sms-send":
                return sendSms(p.get("mobile"));
            case "sms-login":
                // the issued code is dropped only by the try that matches it
                return smsCodes.remove(p.getOrDefault("mobile", ""), p.getOrDefault("code", "")) ? login(byMobile(p.get("mobile")), false) : fail(100202, "wrong SMS code");
            case "client-config": // one-key: the carriers' app ids for the client that the config names, if its sign holds
                JSONObject onekey = new JSONObject(file.getJSONObject("onekey").toString());
                String phoneLogin = origin() + "/player/onekey/sdk/v2.0/phone-login";
                return !file.getJSONObject("config").getJSONObject("one_key").getString("client_id").equals(p.get("clientId"))
                        || !sign(p, "clientId", "channel", "packageName", "appSign") ? fail(403, "unknown client")
                        : ok(new JSONObject().put("cm", onekey.getJSONObject("cm").put("api", phoneLogin))
                        .put("ct", onekey.getJSONObject("ct").put("api", phoneLogin)));
            case "phone-login": // one-key: a carrier's token turns into the SIM's number (from the file) and a token for onekey-login
                if (isEmpty(p.get("accessToken")) || !sign(p, "accessToken", "appSign", "channel", "clientId", "packageName", "service")) {
                    return fail(100205, "carrier token refused");
                }
                String phone = file.getJSONObject("onekey").getString("phone"), issued = hex(16);
                oneKeyTokens.put(issued, phone);
                return ok(new JSONObject().put("phone", phone).put("token", issued).put("operator", p.get("service"))
                        .put("cached", byUid.values().stream().anyMatch(u -> phone.equals(u.mobile)) ? 1 : 0));
            case "onekey-login":
                String vouched = oneKeyTokens.remove(p.getOrDefault("access_token", ""));
                return vouched == null || !vouched.equals(p.get("uid")) ? fail(100203, "one-key login refused") : login(byMobile(vouched), false);
            case "client-grant":
                User granted = byUid.get(tokens.getOrDefault(p.get("access_token"), ""));
                return granted != null && granted.uid.equals(p.get("uid")) ? login(granted, false) : fail(100103, "grant refused");
            case "client-login":
                User stored = byUid.get(clientCodes.getOrDefault(p.get("code"), ""));
                return stored == null ? fail(100103, "stored login is no longer valid") : login(stored, false);
            case "heartbeat": // anti-addiction: the code's own host follows sdk_api_domain here
                User player = byUid.get(tokens.getOrDefault(p.get("access_token"), ""));
                if (player == null || !player.uid.equals(p.get("uid"))) {
                    return signed(new JSONObject().put("code", 401).put("message", "params error"));
                }
                // a player with no real-name record is asked for it, one with a record on another channel or under review is
                // told so, and a minor past the file's play time is stopped. A heartbeat reports its session's running total
                // (a session goes on with the token that its first answer issued; none starts one): only what it adds is counted
                JSONObject anti = file.getJSONObject("heartbeat");
                String session = isEmpty(p.get("token")) ? hex(8) : p.get("token");
                long last = player.reported.getOrDefault(session, 0L), total = Math.max(last, parseInt(p.get("duration")));
                player.played += total - last;
                player.reported.put(session, total);
                long remaining = isAdult(player) ? -1 : Math.max(0, anti.getInt("minor_play_minutes") * 60L - player.played);
                String state = realnameState(player), shown = !state.equals("verified") ? state : remaining == 0 ? "time_up" : null;
                int status = player.idcard.isEmpty() ? 0 : 1;
                return signed(new JSONObject().put("code", shown == null ? 200 : shown.equals("time_up") ? 203 : 201).put("message", "ok")
                        .put("result", new JSONObject().put("token", session)
                        .put("interval", file.getJSONObject("config").getJSONObject("anti").getInt("interval"))
                        .put("idcard_status", status).put("verify_status", status).put("time_remaining", remaining)
                        .put("pop_config", shown == null ? new JSONArray() : new JSONArray().put(popup(shown, player)))));
            default:
                return user == null && !PUBLIC.contains(name) ? fail(100101, "not logged in") : answerUser(name, p, user);
        }
    }

    static final String PUBLIC = "gameAgreement-index gameAgreement-saveLog check-upgrade startupAd ad-customPopup game-exitPopup dll-check tool-conf tool-gameFeature notice-reddot notice-read coupon-popup";

    JSONObject answerUser(String name, Map<String, String> p, User user) throws Exception {
        switch (name) {
            case "client-code":
                String code = Long.toHexString(random.nextLong());
                clientCodes.put(code, user.uid);
                return ok(new JSONObject().put("code", code).put("expire_at", System.currentTimeMillis() / 1000 + 600));
            case "user-detail":
                String mobile = user.mobile == null ? "" : user.mobile;
                return ok(new JSONObject().put("nick", user.username).put("avatar", "").put("mobile", mask(mobile)).put("mobile_encrypt", mask(mobile)));
            case "game-accounts":
                return ok(new JSONObject().put("list", new JSONArray(user.accounts)));
            case "game-create":
                return ok(new JSONObject().put("account", createAccount(user).getString("account")));
            case "game-login":
                for (JSONObject account : user.accounts) {
                    if (account.getString("account").equals(p.get("account"))) {
                        account.put("last_login_at", System.currentTimeMillis() / 1000);
                        return ok(new JSONObject().put("account", account.getString("account")).put("token", p.get("MTOKEN")));
                    }
                }
                return fail(100104, "no such game account");
            case "game-setDefault":
                for (JSONObject account : user.accounts) {
                    boolean match = account.getString("account").equals(p.get("accountId"));
                    account.put("default", match && !"cancel".equals(p.get("action")) ? 1 : 0);
                }
                return ok(new JSONObject().put("accountId", p.get("accountId")));
            case "realname-edit":
                String idcard = p.getOrDefault("idcard", "");
                if (isEmpty(p.get("realname")) || !idcard.matches("\\d{17}[\\dXx]")) {
                    return fail(100301, "invalid real-name information");
                }
                user.realname = p.get("realname");
                user.idcard = idcard;
                return ok(new JSONObject().put("adult", isAdult(user) ? 1 : 0));
            case "realname-channel": // takes over the record that the file holds for the account on another channel
                if (!realnameState(user).equals("other_channel")) {
                    return fail(100302, "no real-name record to sync");
                }
                JSONObject record = realnameRecord(user);
                user.realname = record.getString("realname");
                user.idcard = record.getString("idcard");
                return ok(new JSONObject().put("channel", record.getString("channel")));
            case "oauth-isAdult":
                return isAdult(user) ? ok(new JSONObject().put("adult", 1)) : fail(1, "not an adult");
            case "oauth-setRole":
                return isEmpty(p.get("roleId")) ? fail(1, "roleId missing") : ok(new JSONObject().put("roleId", p.get("roleId")));
            case "group-auth": // the player's IM token, which the IM stand-in (ImStandInServer) accepts
                return user.uid.equals(p.get("uid")) ? ok(new JSONObject().put("uid", user.uid).put("token", ImStandInServer.issue(file, user.uid, hex(8))))
                        : fail(100105, "not the logged-in player");
            case "order-create": // a web page's order comes with its own id
                String orderId = p.containsKey("order_id") ? p.get("order_id") : "SO" + System.currentTimeMillis() + random.nextInt(1000);
                JSONObject order = new JSONObject().put("order_id", orderId).put("status", 2).put("money", p.get("money"))
                        .put("uid", user.uid).put("channel", p.get("channel"));
                orders.put(orderId, order);
                return ok(new JSONObject().put("order_id", orderId).put("url", "weixin://wap/pay?order=" + orderId)
                        .put("params", "out_trade_no=" + orderId + "&total_amount=" + p.get("money")));
            case "order-inquiry":
                JSONObject known = orders.get(p.getOrDefault("order_id", ""));
                return known == null ? fail(1, "no such order") : new JSONObject().put("code", known.getInt("status"))
                        .put("message", known.getInt("status") == 0 ? "paid" : "unpaid").put("result", known);
            case "check-upgrade": // a newer version is announced only with a package served under /files/
                JSONObject upgrade = new JSONObject(file.getJSONObject("upgrade").toString());
                String apkName = (String) upgrade.remove("file");
                InputStream apk = StandInServer.class.getResourceAsStream("/backend/files/" + apkName);
                if (parseInt(p.get("versioncode")) >= upgrade.getInt("versioncode") || apk == null) {
                    return fail(-101, "already the newest");
                }
                byte[] bytes = bytes(apk);
                // "package" is the game's package name (the SDK names the saved file <package>.apk)
                return ok(upgrade.put("package", device(p, "BID"))
                        .put("md5", md5(bytes)).put("size", bytes.length).put("url", origin() + "/files/" + apkName));
            case "startupAd":
                return new JSONObject().put("code", 0).put("message", "ok").put("result", notDisplayed(file.getJSONObject("ads").getJSONArray("startup"), p));
            case "ad-customPopup":
                return ok(new JSONObject().put("list", notDisplayed(file.getJSONObject("ads").getJSONArray("popups"), p)));
            case "game-exitPopup":
                return ok(file.getJSONObject("exit_popup"));
            case "gameAgreement-index": // new only when the file's version is past what this device accepted
                JSONObject agreement = file.getJSONObject("agreement");
                return agreement.getInt("version") > accepted.getOrDefault(device(p, "DEVICE_IDENTIFIER"), 0) ? ok(new JSONObject().put("info", agreement)) : fail(1, "no newer agreement");
            case "gameAgreement-saveLog": // type 1: the upgrade, with its version; type 2: the login agreement as the file has it
                accepted.put(device(p, "DEVICE_IDENTIFIER"), "1".equals(p.get("type")) ? parseInt(p.get("version")) : file.getJSONObject("agreement").getInt("version"));
                return ok(new JSONObject().put("saved", 1));
            case "tool-conf":
                JSONObject tools = new JSONObject(file.getJSONObject(name).toString());
                if (user != null) {
                    tools.getJSONObject("clicker").put("schemes", new JSONArray(user.schemes.values()));
                }
                return ok(tools);
            case "tool-saveScheme":
                JSONObject scheme = new JSONObject(p.getOrDefault("scheme", "{}"));
                int id = p.containsKey("id") ? parseInt(p.get("id")) : user.schemes.isEmpty() ? 1 : user.schemes.lastKey() + 1;
                user.schemes.put(id, scheme.put("id", id));
                return ok(new JSONObject().put("id", id));
            case "tool-delScheme":
                return user.schemes.remove(parseInt(p.get("id"))) == null ? fail(1, "no such scheme") : ok(new JSONObject().put("id", p.get("id")));
            case "tool-gameFeature":
                return ok(file.getJSONObject(name));
            case "coupon-popup": // the popup hands the player the file's coupons not yet taken, and records them as taken
                if (user == null) {
                    return fail(100101, "not logged in");
                }
                JSONObject coupons = new JSONObject(file.getJSONObject("coupons").toString());
                JSONArray offered = new JSONArray();
                for (int i = 0; i < coupons.getJSONArray("list").length(); i++) {
                    JSONObject coupon = coupons.getJSONArray("list").getJSONObject(i);
                    if (!user.coupons.contains(coupon.getInt("id"))) {
                        user.coupons.add(coupon.getInt("id"));
                        offered.put(coupon.put("user_log", new JSONObject().put("num_claimed", 1)));
                    }
                }
                return offered.length() == 0 ? fail(1, "nothing for coupon-popup") : ok(coupons.put("list", offered));
            case "notice-reddot": // the notice's dot (its text) until the player read it
                JSONObject reddot = new JSONObject(file.getJSONObject("reddot").toString());
                return ok(user != null && user.read.contains(reddot.getString("type")) ? reddot.put("text", "") : reddot);
            case "notice-read":
                if (user == null) {
                    return fail(100101, "not logged in");
                }
                user.read.add(p.get("type"));
                return ok(new JSONObject().put("saved", 1));
            default: // dll-check, ...: nothing to offer
                return fail(1, "nothing for " + name);
        }
    }

    JSONObject passwordLogin(String username, String password) throws Exception {
        if (isEmpty(username) || isEmpty(password)) {
            return fail(100200, "username and password are required");
        }
        User user = users.get(username);
        if (user == null) {
            user = register(username, password, null);
            return login(user, true);
        }
        return password.equals(user.password) ? login(user, false) : fail(100201, "wrong password");
    }

    JSONObject sendSms(String mobile) throws Exception {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return fail(100204, "invalid mobile");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[stand-in] SMS to " + mobile + ": " + code);
        return ok(new JSONObject().put("interval", 60));
    }

    User byMobile(String mobile) {
        for (User user : byUid.values()) {
            if (mobile.equals(user.mobile)) {
                return user;
            }
        }
        return register(mobile, null, mobile);
    }

    User register(String username, String password, String mobile) {
        User user = new User();
        user.uid = String.valueOf(10000 + byUid.size() + 1);
        user.username = username;
        user.password = password;
        user.mobile = mobile;
        JSONObject record = realnameRecord(user);
        if (record != null && record.optString("state").equals("verified")) { // a record the backend holds already
            user.realname = record.optString("realname");
            user.idcard = record.optString("idcard");
        }
        users.put(username, user);
        byUid.put(user.uid, user);
        return user;
    }

    JSONObject login(User user, boolean registered) throws Exception {
        boolean fresh = registered || user.accounts.isEmpty();
        if (user.accounts.isEmpty()) {
            createAccount(user).put("default", 1);
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, user.uid);
        return ok(new JSONObject().put("uid", user.uid).put("token", token).put("register", fresh ? 1 : 0));
    }

    JSONObject createAccount(User user) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        int index = user.accounts.size() + 1;
        JSONObject account = new JSONObject().put("account", user.uid + "_" + index).put("alias", "account " + index)
                .put("label", "").put("enable", 1).put("create_at", now).put("last_login_at", now)
                .put("register", 1).put("default", 0).put("roles", new JSONArray());
        user.accounts.add(account);
        return account;
    }

    /** The file's real-name record of an account (by its name), or null. */
    JSONObject realnameRecord(User user) {
        return file.optJSONObject("heartbeat").optJSONObject("realname").optJSONObject(user.username);
    }

    /** "verified" once the stand-in holds an ID number, else the state of the file's record ("other_channel", "review"), else "no_record". */
    String realnameState(User user) {
        JSONObject record = realnameRecord(user);
        return !user.idcard.isEmpty() ? "verified" : record == null ? "no_record" : record.optString("state");
    }

    /** The file's popup for a state; the sync popup names the channel of the record and the game. */
    JSONObject popup(String state, User user) throws Exception {
        JSONObject popup = new JSONObject(file.getJSONObject("heartbeat").getJSONObject("popups").getJSONObject(state).toString());
        return state.equals("other_channel") ? popup.put("third_party_name", realnameRecord(user).getString("channel"))
                .put("3387name", file.getJSONObject("config").getJSONObject("game").getString("name")) : popup;
    }

    /** AntiModel.verifySign: a heartbeat answer's "sign" is the md5 of its JSON without it, then config.anti.sign_secret. */
    JSONObject signed(JSONObject reply) throws Exception {
        return reply.put("sign", md5(reply + file.getJSONObject("config").getJSONObject("anti").getString("sign_secret")));
    }

    /** Api.sign: md5 of the named values joined with "|", against the request's sign. */
    static boolean sign(Map<String, String> p, String... names) throws Exception {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(p.getOrDefault(name, ""));
        }
        return md5(String.join("|", values)).equals(p.get("sign"));
    }

    /** The file's items, less those the request lists as displayed (shown on this device within a day). */
    static JSONArray notDisplayed(JSONArray items, Map<String, String> p) throws Exception {
        List<String> displayed = java.util.Arrays.asList(p.getOrDefault("displayed", "").split(","));
        JSONArray left = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (!displayed.contains(items.getJSONObject(i).getString("id"))) {
                left.put(items.getJSONObject(i));
            }
        }
        return left;
    }

    /** A field of the request's device parameters (DEVICE_IDENTIFIER, BID, ...). */
    static String device(Map<String, String> p, String field) throws Exception {
        return new JSONObject(p.getOrDefault("device", "{}")).optString(field);
    }

    static boolean isAdult(User user) {
        if (user.idcard.length() != 18) {
            return false;
        }
        int born = Integer.parseInt(user.idcard.substring(6, 14));
        int today = Integer.parseInt(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
        return today - born >= 180000;
    }

    /** conf-tok: T = C[0:5] + R + C[5:] + len(R), where C = AES(P) and R = RSA-private(key + iv), both scrambled Base64. */
    String issueSessionToken() throws Exception {
        String plain = scramble(Base64.getEncoder().encodeToString((hex(8) + "|" + hex(8) + "|" + hex(8)).getBytes(StandardCharsets.UTF_8)));
        String s = new String(Base64.getDecoder().decode(unscramble(plain)), StandardCharsets.UTF_8);
        String[] parts = s.split("\\|");
        String sign = md5(parts[0].substring(parts[0].length() - 3) + parts[1] + parts[2].substring(3));
        sessions.put(plain, sign.substring(0, 16) + "|" + sign.substring(16));

        String key = hex(8), iv = hex(8);
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        String c = Base64.getEncoder().encodeToString(aes.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        String r = scramble(Base64.getEncoder().encodeToString(rsa.doFinal((key + iv).getBytes(StandardCharsets.UTF_8))));
        return c.substring(0, 5) + r + c.substring(5) + String.format("%03d", r.length());
    }

    byte[] aes(int mode, String session, byte[] data) {
        try {
            String[] keyIv = sessions.get(session).split("\\|");
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(mode, new SecretKeySpec(keyIv[0].getBytes(), "AES"), new IvParameterSpec(keyIv[1].getBytes()));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    boolean matchesInclude(String path) {
        JSONArray include = file.optJSONObject("uri").optJSONArray("include");
        for (int i = 0; i < include.length(); i++) {
            if (("http://h" + path).matches(include.optString(i).replace("^", ".+"))) {
                return true;
            }
        }
        return false;
    }

    /** Swaps characters 2 and len-1, then 0 and len-3, and maps +/= to -_. (the SDK undoes it in the reverse order). */
    static String scramble(String s) {
        char[] c = s.toCharArray();
        swap(c, 2, c.length - 1);
        swap(c, 0, c.length - 3);
        return new String(c).replace('+', '-').replace('/', '_').replace('=', '.');
    }

    static String unscramble(String s) {
        char[] c = s.replace('-', '+').replace('_', '/').replace('.', '=').toCharArray();
        swap(c, 0, c.length - 3);
        swap(c, 2, c.length - 1);
        return new String(c);
    }

    static void swap(char[] c, int i, int j) {
        char t = c[i];
        c[i] = c[j];
        c[j] = t;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String md5(String s) throws Exception {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static JSONObject ok(JSONObject result) throws Exception {
        return new JSONObject().put("code", 0).put("message", "ok").put("result", result);
    }

    static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String mask(String mobile) {
        return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static Map<String, String> form(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String read(InputStream in) throws IOException {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("backend stand-in at " + server.origin() + "\nsdk_api_public_key=" + server.publicKey());
    }
}
