/*
 * Saves and deletes clicker schemes through two POST endpoints, each sending the device fields,
 * the token and tool_type "clicker". save takes the scheme currently held by the clicker's event
 * provider, can reset its id so it is saved as new, posts its JSON, and on success adopts the
 * server id and calls markSaved. delete posts the id, then removes it from the cached list and
 * turns a matching current scheme back into an unsaved one. Both answer the web page through
 * confProvider.invokeCallback with the name under resolve's onSuccess key, and both show failures
 * as a toast.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.GameToolConf;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 方案的保存与删除。方案存在服务端（tool-conf 的 clicker.schemes 即其列表），
 * 成功后同步到缓存的连点配置中，使 {@link EventClickerProvider#loadScheme(int)} 能取回。
 */
public class SchemeManage {

    /**
     * Both URLs are built once, when the class loads, so the DLLImplApk provider must be ready
     * before SchemeManage is first used.
     */
    public static final String saveSchemeUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-saveScheme";
    public static final String deleteSchemeUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-delScheme";

    public static final int CODE_NO_SCHEME = 1;

    /**
     * 服务端对保存的应答: result.id 为方案 id
     */
    public static class SaveResult implements ResponseModel {
        public int schemeId;

        @Override
        public boolean isSuccess(int http, JSONObject json) {
            // Success needs HTTP 200 as well as the JSONLint check on the code field.
            return 200 == http && new JSONLint().same(0, "code").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // A missing id parses as 0, which save treats as keeping the scheme's existing id.
            schemeId = json.optInt("id");
        }
    }

    /**
     * 保存当前方案。
     *
     * @param resolve  网页的回调名（onSuccess），可为 null
     * @param callback 网页回调通道，可为 null
     * @param listener 结果，可为 null
     * @param upload   true 提交到服务端；false 只把已保存的方案记为当前方案（不再提交）
     * @param update   true 更新同 id 的方案；false 另存为新方案
     */
    public static void save(final JSONObject resolve, final IOperate.Callback callback, final AlListener<Scheme> listener,
                            boolean upload, boolean update) {
        final ClickerController clicker = GameTool.getInstance().getClicker();
        final Scheme scheme = clicker.getEventProvider().getScheme();
        // Without a current scheme, no request is made, the web page gets no callback, and the
        // listener gets code CODE_NO_SCHEME.
        if (scheme == null) {
            finish(listener, new AlResult<Scheme>(CODE_NO_SCHEME, false, "no scheme"));
            return;
        }
        // This branch makes no request and never calls the web callback, even when resolve is
        // given.
        if (!upload) {
            markSaved(clicker, scheme);
            finish(listener, new AlResult<>(0, true, "scheme kept", scheme));
            return;
        }
        if (!update) {
            // This changes the live current scheme, so the old id is gone even if the request
            // later fails.
            scheme.schemeId = 0;
        }
        HashMap<String, String> body = DLLImplApk.singleton().getProvider().devBody();
        body.put("token", DLLImplApk.singleton().getProvider().getToken());
        body.put("tool_type", "clicker");
        if (scheme.schemeId > 0) {
            // The id is sent only when positive; without it the server is asked to create a new
            // scheme.
            body.put("id", String.valueOf(scheme.schemeId));
        }
        // The JSON is taken now, but the same object is what markSaved records, so edits made
        // before the response arrives are marked saved without having been sent.
        body.put("scheme", scheme.toString());
        Request.post().api(saveSchemeUrl).body(body).execute(SaveResult.class, new AlListener<SaveResult>() {
            @Override
            public void onFinished(AlResult<SaveResult> result) {
                AlLog.v("[GT] save scheme: %s", result);
                if (result.success()) {
                    // Only a positive server id replaces the scheme's own. For example, an update
                    // of scheme 7 answered without an id stays 7.
                    if (result.data().schemeId > 0) {
                        scheme.schemeId = result.data().schemeId;
                    }
                    markSaved(clicker, scheme);
                    if (resolve != null) {
                        clicker.confProvider.invokeCallback(callback, resolve.optString("onSuccess"), scheme.toString());
                    }
                    finish(listener, new AlResult<>(result, scheme));
                } else {
                    // On failure markSaved is not run, so schemeSaved and the cached list stay as
                    // they were.
                    DLLToast.showToast(result.message());
                    finish(listener, new AlResult<Scheme>(result));
                }
            }
        });
    }

    /**
     * 删除已保存的方案；成功后回调网页最新的连点配置
     */
    public static void delete(final int schemeId, final JSONObject resolve, final IOperate.Callback callback) {
        HashMap<String, String> body = DLLImplApk.singleton().getProvider().devBody();
        body.put("token", DLLImplApk.singleton().getProvider().getToken());
        body.put("tool_type", "clicker");
        body.put("id", String.valueOf(schemeId));
        Request.post().api(deleteSchemeUrl).body(body).execute(SaveResult.class, new AlListener<SaveResult>() {
            @Override
            public void onFinished(AlResult<SaveResult> result) {
                AlLog.v("[GT] delete scheme %s: %s", schemeId, result);
                // On failure the cache and the current scheme are left untouched, and the page
                // gets no callback.
                if (!result.success()) {
                    DLLToast.showToast(result.message());
                    return;
                }
                List<Scheme> schemes = cachedSchemes();
                if (schemes != null) {
                    // Walking backwards lets remove(i) run without skipping the next element, and
                    // every entry with that id is removed.
                    for (int i = schemes.size() - 1; i >= 0; i--) {
                        if (schemes.get(i).schemeId == schemeId) schemes.remove(i);
                    }
                }
                ClickerController clicker = GameTool.getInstance().getClicker();
                Scheme current = clicker.getEventProvider().getScheme();
                // A current scheme with the deleted id gets id 0 and schemeSaved false, so its
                // next save posts without an id.
                if (current != null && current.schemeId == schemeId) {
                    current.schemeId = 0;
                    SaveSchemeProvider.schemeSaved = false;
                }
                if (resolve != null) {
                    GameToolConf conf = GameTool.getInstance().getProvider().getConf();
                    // A missing config is passed to the page as the text "null".
                    clicker.confProvider.invokeCallback(callback, resolve.optString("onSuccess"), String.valueOf(conf == null ? null : conf.clickerConfig));
                }
            }
        });
    }

    /**
     * 已保存且未修改；缓存的方案列表中同 id 的被替换，没有则加入
     */
    public static void markSaved(ClickerController clicker, Scheme scheme) {
        // The flags are set even when the cache is unavailable or the id is not positive; only the
        // list update is skipped.
        SaveSchemeProvider.schemeSaved = true;
        clicker.setModified(false);
        clicker.setNameModified(true);
        List<Scheme> schemes = cachedSchemes();
        // A scheme with id 0 or less never enters the cache. For example, save with upload false
        // on a scheme that was never uploaded.
        if (schemes == null || scheme.schemeId <= 0) return;
        for (int i = 0; i < schemes.size(); i++) {
            if (schemes.get(i).schemeId == scheme.schemeId) {
                // The cache holds the same object as the current scheme, so later edits to it show
                // up in the cached list.
                schemes.set(i, scheme);
                return;
            }
        }
        schemes.add(scheme);
    }

    public static List<Scheme> cachedSchemes() {
        GameToolConf conf = GameTool.getInstance().getProvider().getConf();
        // This returns the config's live list, so adding or removing entries changes the cached
        // config directly.
        return conf == null || conf.clickerConfig == null ? null : conf.clickerConfig.schemes;
    }

    public static void finish(AlListener<Scheme> listener, AlResult<Scheme> result) {
        if (listener != null) listener.onFinished(result);
    }
}
