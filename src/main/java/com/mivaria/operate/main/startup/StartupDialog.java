/*
 * Shows the queued startup ads from Startup.results one after another inside a single dialog,
 * always presenting the head of the list. GIF files are rendered through a WebView page wrapping
 * the local file, PNG bitmaps through an ImageView; each shown item is recorded as displayed and
 * reported as an exposure. A tap launches the item's action and sets awaitingReturn, so the next
 * loss of window focus advances to the following item, while the close button advances at once.
 * When the last item goes, the list is cleared and the dialog is dismissed on the main thread.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class StartupDialog extends HtmlDialog {
    public long lastClickTime;
    /**
     * Set after a tap launches an action so the next focus loss advances the queue; cleared by
     * every call to showNextOrDismiss.
     */
    public boolean awaitingReturn;
    /**
     * True when the last launched action had type sdk; Startup's dismiss listener then skips
     * requestIfEmpty. The close button resets it.
     */
    public boolean fromSdk;

    /**
     * content is the head's localPath: a GIF file is used only if it exists and is non-empty, a
     * PNG only if its URL still has a bitmap in the memory cache; anything else, including null,
     * skips to the next item.
     */
    public final void showContent(String content) {
        if (TextUtils.isEmpty(content)) {
            showNextOrDismiss();
            return;
        }
        if (content.endsWith(Startup.GIF_SUFFIX) && new File(content).exists() && new File(content).length() > 0) {
            OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
            model.parse(Startup.results.get(0).enter);
            markDisplayed(Startup.results.get(0).id);
            EventId.EventAttribute.adItemId = Startup.results.get(0).id;
            EventId.EventAttribute.adItemName = Startup.results.get(0).title;
            EventId.EventAttribute.adThingsType = Startup.results.get(0).jumpTo;
            // Action types app and box are labelled as vending jumps for the event report, all
            // others as inner jumps.
            switch (model.actionType) {
                case "app":
                case "box":
                    EventId.EventAttribute.adItemType = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                    break;
                default:
                    EventId.EventAttribute.adItemType = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                    break;
            }
            EventReport.reportAdExposure(Startup.hasLoginFlag());
            webView.setVisibility(View.VISIBLE);
            webView.setTranslate();
            webView.findViewById(Res.id("thee_smooth_progress_bar")).setVisibility(View.GONE);
            ((WebView) webView.findViewById(Res.id("thee_native_webview"))).loadDataWithBaseURL(null, buildHtml("file://" + content), null, null, null);
            findViewById(Res.id("thee_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            setupListeners(Res.id("thee_native_webview"));
        } else if (content.endsWith(Startup.PNG_SUFFIX) && Startup.imageLoader.getBitmap(content) != null) {
            OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
            model.parse(Startup.results.get(0).enter);
            markDisplayed(Startup.results.get(0).id);
            EventId.EventAttribute.adItemId = Startup.results.get(0).id;
            EventId.EventAttribute.adItemName = Startup.results.get(0).title;
            EventId.EventAttribute.adThingsType = Startup.results.get(0).jumpTo;
            switch (model.actionType) {
                case "app":
                case "box":
                    EventId.EventAttribute.adItemType = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                    break;
                default:
                    EventId.EventAttribute.adItemType = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                    break;
            }
            EventReport.reportAdExposure(Startup.hasLoginFlag());
            webView.setVisibility(View.GONE);
            ImageView iv = findViewById(Res.id("thee_ope_special_shaped_iv_pic"));
            iv.setVisibility(View.VISIBLE);
            iv.setImageBitmap(Startup.imageLoader.getBitmap(content));
            setupListeners(Res.id("thee_ope_special_shaped_iv_pic"));
        } else {
            showNextOrDismiss();
        }

    }

    @Override
    public void setupContent() {
        super.setupContent();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
    }

    /**
     * Displays the head item after the parent's message setup.
     */
    @Override
    public void setupMessage() {
        super.setupMessage();
        showContent(Startup.results.get(0).localPath);
    }

    @Override
    public void onUrlError(String url, String description) {

    }

    /**
     * Removing the head keeps index 0 as the current item for every other method. Example: with
     * three items, two calls show the second and third; a third call clears the list and posts the
     * dismiss to the main looper.
     */
    public final void showNextOrDismiss() {
        awaitingReturn = false;
        if (Startup.results.size() > 1) {
            Startup.results.remove(0);
            showContent(Startup.results.get(0).localPath);
        } else {
            Startup.results.clear();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    /**
     * Returns true for a tap within 1000 ms of the last accepted one, without moving the stamp.
     * Example: accepted at 10,000 ms, a tap at 10,400 is rejected and one at 11,200 is accepted
     * and recorded.
     */
    public final boolean checkDebounce() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000) {
            return true;
        } else {
            lastClickTime = now;
            return false;
        }
    }

    public StartupDialog(Activity activity, String url, final int from, AbsDialog.Builder helper) {
        super(activity, url, from, helper);
        // Sets the owner so getOwnerActivity returns this activity when a tap launches an action.
        setOwnerActivity(activity);
    }

    public boolean isFromSdk() {
        return fromSdk;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A focus loss after a tap launched an action moves the queue on; focus changes at other
        // times are ignored here.
        if (!hasFocus && awaitingReturn) {
            showNextOrDismiss();
        }
    }

    public final String buildHtml(String url) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + url + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    /**
     * Copies the stored set before adding so the instance returned by the preference store is not
     * changed in place; entries take the form id:millis and expire in Startup.takeDisplayedIds
     * after 24 hours.
     */
    public final void markDisplayed(String id) {
        Set<String> set = new HashSet<>(Objects.requireNonNull(SdkPreference.instance().getStringSet(Startup.displayedSetKey, new HashSet<>())));
        set.add(id + ":" + System.currentTimeMillis());
        SdkPreference.instance().putStringSet(Startup.displayedSetKey, set).apply();
    }


    /**
     * id is the view currently showing the image; the close button is made visible for either
     * kind.
     */
    public final void setupListeners(int id) {
        setViewVisible(Res.id("thee_ope_special_shaped_iv_close"), true);
        setClickListener(Res.id("thee_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSdk = false;
                showNextOrDismiss();
            }
        });

        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on the initial press only and returns false, so the event is not consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Startup.results.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    }
                    EventId.EventAttribute.downloadReferrer = Res.getString(Res.string(Startup.hasLoginFlag() ? "thee_ope_event_id_vending_app_download_pop_target_dialog" : "thee_ope_event_id_vending_app_download_pop_start_up_dialog"));
                    // Without a logged-in account the tap skips this ad and shows a login prompt
                    // instead of launching.
                    if (!ApiAccount.isLoggedIn()) {
                        showNextOrDismiss();
                        ActivityExt.toast(Res.string("thee_ope_account_startup_please_login"));
                    } else {

                        if (checkDebounce()) return false;
                        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                        model.parse(Startup.results.get(0).enter);
                        // Ensures action_args.extra and extra.data exist and tags extra with an
                        // intent_external_trace path naming the startup ad as the source, before
                        // the model is launched.
                        if (model.actionArgs != null) try {
                            JSONObject extra = model.actionArgs.optJSONObject("extra");
                            if (extra == null) {
                                extra = new JSONObject();
                                model.actionArgs.put("extra", extra);
                            }
                            if (extra.optJSONObject("data") == null) {
                                extra.put("data", new JSONObject());
                            }
                            extra.put("intent_external_trace", new FromPathBuilder().appendSection(Res.getString(Res.string("thee_ope_vending_app_from_startup_ad"))).build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        OperateActionImpl.launchWithModel(getOwnerActivity(), model);
                        awaitingReturn = true;
                        // Recomputed on every launch, so it reflects the most recent action.
                        fromSdk = "sdk".equals(model.actionType);
                        switch (model.actionType) {
                            case "app":
                            case "box":
                                EventId.EventAttribute.adItemType = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                                break;
                            default:
                                EventId.EventAttribute.adItemType = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                                break;
                        }
                        EventReport.reportAdClick(Startup.hasLoginFlag());
                    }
                }
                return false;
            }
        });
    }
}
