/*
 * Network middleware that decides which request URIs are AES-encrypted, and encrypts and decrypts
 * bodies with the key and IV it was given. A URI is accepted when it contains "v2.0", matches at
 * least one include rule and no exclude rule. Accepted URIs are cached, so later checks skip the
 * regex work. A response whose JSON code is 403 counts as expired parameters and opens the
 * ExpiredHandler dialog on the provider's current activity.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.CryptMiddleware;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TheeCryptMiddleware implements CryptMiddleware {
    /**
     * Grows with each distinct accepted URI and is never cleared; rejected URIs are not cached, so
     * they are matched again on every call.
     */
    public final Set<String> uriCache = new HashSet<>();
    public JSONArray include, exclude;

    public String aesKey, aesIv;

    public TheeCryptMiddleware() {}

    public TheeCryptMiddleware setAesParams(String aesKey, String aesIv) {
        this.aesKey = aesKey;
        this.aesIv = aesIv;

        return this;
    }

    @Override
    public boolean acceptable(String uri) {
        if (uriCache.contains(uri)) {
            return true;
        }

        boolean include = matchesRule(this.include, uri);
        boolean exclude = matchesRule(this.exclude, uri);

        if (uri.contains("v2.0") && include && !exclude) {
            uriCache.add(uri);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        return TheeCryptProvider.decryptAes(bytes, aesKey, aesIv);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return TheeCryptProvider.encryptAes(bytes, aesKey, aesIv);
    }

    @Override
    public boolean isParamsExpired(byte[] bytes) {
        // Decoded with the platform default charset; only a body that starts with '{' and ends
        // with '}' is parsed, and a parse error counts as not expired.
        String content = new String(bytes);

        try {
            if (content.startsWith("{") && content.endsWith("}")) {
                JSONObject jsonObject = new JSONObject(content);

                if (jsonObject.optInt("code") == 403) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onParamsExpired() {
        new ExpiredHandler().onExpired(OperateProvider.getInstance().getActivity(),
                Res.string("thee_ope_init_crypt_params_expired"));
    }

    @Override
    public String toString() {
        return "TheeCryptMiddleware{" +
                "uriCache=" + uriCache +
                ", include=" + include +
                ", exclude=" + exclude +
                ", aesKey='" + aesKey + '\'' +
                ", aesIv='" + aesIv + '\'' +
                '}';
    }

    public void setRules(JSONArray include, JSONArray exclude) {
        this.include = include;
        this.exclude = exclude;
    }

    /**
     * Null or empty rule lists match nothing. A rule that is not a valid regex after rewriting
     * throws PatternSyntaxException, which this method does not catch.
     */
    public static boolean matchesRule(JSONArray rules, String uri) {
        if (rules == null || rules.length() <= 0) {
            return false;
        }

        for (int i = 0; i < rules.length(); i++) {
            String rule = rules.optString(i);

            if (Pattern.matches(rule.replace("^", ".+"), uri)) {
                AlLog.v("[Crypt] rule %s matches %s", rule, uri);

                return true;
            }
        }

        return false;
    }
}
