/*
 * Drives a notice label on an AssistScrollerView from two sources: periodic posts to the red-dot
 * endpoint, and instant messages that mention the logged-in user. startPolling runs a TimeMachine
 * observer. Its first tick makes an initial fetch, and later ticks refetch every interval ticks;
 * each applied response replaces model and interval and sets the label. parseExtension raises
 * mentioned from pushes, while setCurrentType and showNext clear the label and send a read mark
 * through postRead. All state lives in the shared singleton instance. Once requested is set,
 * setCurrentType and showNext post no further read marks until setRequested resets it.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedDotProvider {

    public static final RedDotProvider instance = new RedDotProvider();

    /**
     * Registered by registerListener, and removed once an initial fetch finds the chat switch off.
     * Pushes in a batch are parsed in order until a mention is recorded or the current type is
     * "chat"; the break then skips the rest of the batch.
     */
    public final OnMessageReceiverListener messageListener = new OnMessageReceiverListener() {
        @Override
        public void onMessageReceived(List<PushResult> messages) {
            for (PushResult push : messages) {
                if (mentioned || Objects.equals(currentType, "chat")) {
                    break;
                }
                parseExtension(push.toJsonString());
            }
        }
    };

    /**
     * The first endpoint returns the notice model; the second receives read marks posted without
     * waiting for a reply.
     */
    public static final String reddotUrl = ApiProvider.BASE_URL + "notice-reddot";
    public static final String noticeReadUrl = ApiProvider.BASE_URL + "notice-read";

    /**
     * When the current model has this type, a later fetch with empty text replaces it and clears
     * the label; a model of any other type keeps its label.
     */
    public static final String activityType = "activity";

    public AssistScrollerView scrollerView;

    /**
     * Number of ticks between later fetches. Each applied response replaces it with intervalTime,
     * whose parse default is also 120; zero or less stops later fetches.
     */
    public int interval = 120;
    public RedDotModel model;

    /**
     * Seconds since the epoch of the last successful fetch, sent as last_time by later fetches.
     */
    public long lastTime;
    /**
     * Observer ticks since polling started or was restarted; zero selects an initial fetch.
     */
    public long tickCount;

    /**
     * Type of the page in view, set through setCurrentType and emptied by showNext. "chat" stops
     * push parsing, and a match with model.type gets a read mark instead of a label.
     */
    public String currentType;

    /**
     * Set when a push mentions the login uid. It is cleared by an initial fetch, an applied later
     * fetch, the chat page or showNext.
     */
    public boolean mentioned;
    /**
     * Set by every postRead and cleared only through setRequested; while it is set, showNext does
     * nothing and setCurrentType posts no read mark.
     */
    public boolean requested;
    /**
     * Lets showNext open the notice URL once before a pending mention, with chatOrder not below
     * order, switches it to the chat URL.
     */
    public boolean shownOnce;

    /**
     * Non-null once polling has started, so a second startPolling call only resets the counters.
     */
    public TimeMachine.TimeObserver observer;

    /**
     * Clears the label for the chat page and for a page whose type equals the loaded notice. In
     * the second case a read mark is posted first, unless one was already requested or the type is
     * empty.
     */
    public void setCurrentType(String currentType) {
        this.currentType = currentType;

        if (Objects.equals(currentType, "chat")) {
            mentioned = false;
            if (scrollerView != null) {
                scrollerView.setLabel(true, "");
            }
        } else {
            if (model != null && Objects.equals(currentType, model.type)) {
                if (!requested && !TextUtils.isEmpty(currentType)) {
                    postRead();
                }
                if (scrollerView != null) {
                    scrollerView.setLabel(true, "");
                }
            }
        }
    }

    public void registerListener() {
        OperateProvider.getInstance().getInstantMessage().addMessageListener(messageListener);
    }

    public static RedDotProvider getInstance() {
        return instance;
    }

    public void startPolling(final AssistScrollerView scrollerView) {
        if (observer == null) {
            TimeMachine timeMachine = new TimeMachine(1);
            // With interval 120, ticks 0 (initial), 120, 240 and so on fetch, since (120 + 1) %
            // 120 is 1. Every fetch uses the view passed to the first startPolling call.
            observer = (t, when, triggerAt, count) -> {
                if (tickCount == 0) {
                    fetchRedDot(true, scrollerView);
                } else if (interval > 0 && (tickCount + 1) % interval == 1) {
                    fetchRedDot(false, scrollerView);
                }
                tickCount++;
            };
            timeMachine.addObserver(observer);
            timeMachine.start();
        } else {
            // Polling already runs, so resetting the counters makes the next tick an initial fetch
            // again; the observer keeps the first view it was given.
            lastTime = 0;
            tickCount = 0;
        }
    }

    /**
     * Needs a loaded model because it reads model.type. It sends the read mark without a reply
     * listener and sets requested at once, whatever the outcome.
     */
    public final void postRead() {
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        params.put("token", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken());
        params.put("type", String.valueOf(model.type));
        Request.post()
                .api(noticeReadUrl)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(params)
                .commit();
        requested = true;
    }

    /**
     * Does nothing when logged out. An initial fetch clears the label and any mention first and
     * sends no last_time. Later fetches send the time of the last success.
     */
    public final void fetchRedDot(final boolean initial, final AssistScrollerView scrollerView) {
        if (!ApiMain.isLoggedIn()) {
            return;
        }

        if (initial) {
            scrollerView.setLabel(true, "");
            mentioned = false;
        }

        // Device params plus the user token form the body; the login token goes in the mtoken
        // header.
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        params.put("token", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken());

        if (!initial) {
            params.put("last_time", lastTime + "");
        }

        Request.post()
                .api(reddotUrl)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(params)
                .execute(RedDotModel.class, new AlListener<RedDotModel>() {
                    @Override
                    public void onFinished(AlResult<RedDotModel> result) {
                        if (result.success()) {
                            // The success time is stored before any branch, so even a response
                            // that changes nothing moves last_time forward. The view is kept so
                            // parseExtension and setCurrentType can reach it.
                            lastTime = System.currentTimeMillis() / 1000;
                            RedDotProvider.this.scrollerView = scrollerView;
                            if (!initial) {
                                // An empty text clears the label only when the current notice is
                                // of the activity type. Otherwise the current model, the label and
                                // a pending mention are kept.
                                if (TextUtils.isEmpty(result.data().text)) {
                                    if (model != null
                                            && !TextUtils.isEmpty(model.type)
                                            && model.type.equals(activityType)) {
                                        model = result.data();
                                        interval = model.intervalTime;
                                        mentioned = false;
                                        scrollerView.setLabel(true, model.text);
                                        scrollerView.refresh();
                                    }
                                } else {
                                    model = result.data();
                                    interval = model.intervalTime;
                                    mentioned = false;
                                    scrollerView.setLabel(false, model.text);
                                    scrollerView.refresh();
                                }
                                // Returning here skips reportBallExposure, which runs only after a
                                // failure or an initial fetch.
                                return;
                            } else {
                                // An initial result always replaces the model and the polling
                                // interval.
                                model = result.data();
                                interval = model.intervalTime;

                                // With the chat switch on, the label depends on which of chatOrder
                                // and order is lower. With it off, the message listener is removed
                                // so mentions stop, and no label is set.
                                if (model.chatSwitchOn) {
                                    EventId.EventAttribute.ballElementContent = model.text;
                                    // Example: chatOrder 1 and order 5. A pending mention shows
                                    // chatText; otherwise the notice shows, unless order is 100
                                    // (the parse default for a missing order), in which case
                                    // nothing is shown. A notice whose type matches the current
                                    // page gets a read mark instead.
                                    if (model.chatOrder < model.order) {
                                        if (mentioned) {
                                            scrollerView.setLabel(false, model.chatText);
                                            EventId.EventAttribute.ballElementContent = model.chatText;
                                        } else if (model.order != 100) {
                                            if (Objects.equals(currentType, model.type)) {
                                                postRead();
                                            } else {
                                                scrollerView.setLabel(false, model.text);
                                            }
                                        }
                                    } else {
                                        // When chatOrder is at or above order, the notice text
                                        // shows, or a read mark is posted when its type matches
                                        // the current page.
                                        if (Objects.equals(currentType, model.type)) {
                                            postRead();
                                        } else {
                                            scrollerView.setLabel(false, model.text);
                                        }
                                    }
                                } else {
                                    OperateProvider.getInstance().getInstantMessage().removeMessageListener(messageListener);
                                }
                            }
                        }
                        EventReport.reportBallExposure();
                    }
                });
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    /**
     * Handles only pushes whose exts has event_type 11 and is_mention true. The first target uid
     * equal to the login uid sets mentioned and, if a model is loaded, shows chatText. A missing
     * exts or target list ends quietly, and bad JSON is logged.
     */
    public final void parseExtension(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);

            JSONObject extension = json.optJSONObject("exts");
            if (extension == null) {
                return;
            }
            if (extension.optInt("event_type") == 11 && extension.optBoolean("is_mention")) {
                String currentUid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
                JSONArray targets = extension.optJSONArray("target_uids");
                if (targets == null) {
                    return;
                }
                for (int i = 0; i < targets.length(); i++) {
                    if (Objects.equals(targets.optString(i), currentUid)) {
                        mentioned = true;
                        if (model != null) {
                            scrollerView.setLabel(false, model.chatText);
                        }
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            AlLog.e(e, "this is a ball parse exception: %s", e.getMessage());
        }
    }

    /**
     * Returns true only when it opened a URL. The URL is enterUrl unless the chat switch is on and
     * a mention is pending. In that case chatEnterUrl is used at once when chatOrder is below
     * order, otherwise only once shownOnce is already set. Opening clears the label, the mention
     * and currentType, then posts a read mark that blocks later calls.
     */
    public boolean showNext(Activity activity) {
        if (model != null && !requested) {
            String enterUrl = model.enterUrl;
            if (model.chatSwitchOn && mentioned) {
                if (model.chatOrder < model.order) {
                    enterUrl = model.chatEnterUrl;
                } else {
                    if (shownOnce) {
                        enterUrl = model.chatEnterUrl;
                    } else {
                        shownOnce = true;
                    }
                }
            } else {
                if (!shownOnce) {
                    shownOnce = true;
                }
            }

            if (!TextUtils.isEmpty(enterUrl)) {
                scrollerView.setLabel(true, "");
                mentioned = false;
                currentType = "";
                OperateProvider.getInstance().getFabController().openUrl(enterUrl);
                postRead();
                return true;
            }
        }
        return false;
    }

    /**
     * Response body of the red-dot endpoint.
     */
    public static class RedDotModel implements ResponseModel {

        public String text;
        public String enterUrl;
        public String type;
        public int order;
        public int intervalTime;

        public boolean chatSwitchOn;
        public String chatEnterUrl;
        public int chatOrder;
        public String chatText;

        /**
         * A response counts as successful only when the JSONLint chain accepts code 0 and a
         * non-empty result.
         */
        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JSONLint()
                    .same(0, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing keys give empty strings, order 100 and interval 120.
            text = json.optString("text");
            enterUrl = json.optString("enter_url");
            order = json.optInt("order", 100);
            intervalTime = json.optInt("interval_time", 120);
            type = json.optString("type");

            // Without chat_switch the chat fields keep their defaults, so chatSwitchOn stays
            // false; switch must equal 1 to turn it on.
            JSONObject chatSwitch = json.optJSONObject("chat_switch");
            if (chatSwitch != null) {
                chatSwitchOn = chatSwitch.optInt("switch", 0) == 1;
                chatEnterUrl = chatSwitch.optString("enter_url");
                chatOrder = chatSwitch.optInt("order");
                chatText = chatSwitch.optString("text");
            }
        }
    }
}
