/*
 * Runs the anti module's heartbeat cycle and shows whatever popups the model asks for. AntiModel
 * and AntiForegroundTask are both built with this presenter: each tick of the task calls
 * model.sendHeartbeat, and the model calls back through the AntiView methods to show dialogs,
 * bubbles, loading and error screens. Popups arrive in a map keyed by popup id, so button handlers
 * can open the next one through showByKey, and each button's func string picks the action in
 * handleButton. The dialog field holds the latest popup, and the model's reauth flag is raised
 * when showByKey opens a dialog and lowered when popups are cleared.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.ButtonEntity;
import com.mivaria.operate.anti.entity.ButtonsEntity;
import com.mivaria.operate.anti.entity.LinkEntity;
import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.anti.entity.SyncEntity;
import com.mivaria.operate.anti.view.AgaDialog;
import com.mivaria.operate.anti.view.AuthDialog;
import com.mivaria.operate.anti.view.Bubble;
import com.mivaria.operate.anti.view.LoadingDialog;
import com.mivaria.operate.anti.view.ManualCheckDialog;
import com.mivaria.operate.anti.view.ResultErrorDialog;
import com.mivaria.operate.anti.view.SupplementaryDialog;
import com.mivaria.operate.anti.view.SyncDialog;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.util.Map;

public class AntiPresenter implements AntiView {

    public BannerNotification banner;
    /**
     * Latest popup opened by showAgaDialog, showAuthDialog, showManualCheck or showSync;
     * dismissAll and the heartbeat callbacks dismiss whatever it points to at that moment.
     */
    public Dialog dialog;
    /**
     * Set by showLoading and reset to null by dismissLoading.
     */
    public Dialog loadingDialog;
    /**
     * Kept so a new retry dialog can close the previous one first.
     */
    public ResultErrorDialog resultErrorDialog;

    /**
     * Created on the first exit_popup action and reused afterwards; shown while the re-heartbeat
     * runs.
     */
    public Dialog progressDialog;

    public AntiModel model;
    /**
     * Registered once in startLoginAnti; a non-null value stops later logins from registering the
     * callbacks again.
     */
    public ActivityLifecycle lifecycle;

    public AntiForegroundTask intervalTask;

    public AntiPresenter() {
        intervalTask = new AntiForegroundTask(this);
        model = new AntiModel(this);
    }

    /**
     * Once the adult status query answers, whatever its result, the model heartbeat restarts with
     * the caller's listener and the interval task is stopped and started again. Lifecycle
     * callbacks are registered on the first call only. Each callback re-heartbeats and, unless the
     * answer is rejected, sets the reauth flag to true exactly when the result carries no action
     * code.
     */
    public void startLoginAnti(AlListener<AntiEntity> listener) {
        AlLog.d("login anti start");
        AdultStatusProvider.queryAdultStatus(r -> {
            model.restartHeartbeat(listener);
            stopIntervalAnti();
            startIntervalAnti();
        });
        if (lifecycle == null) {
            lifecycle = new ActivityLifecycleHandle()
                    .registerCallbacks(this, ignored -> {
                        reHeartbeat(result -> {
                            if (!AgaStatus.isRejected(result)) {
                                model.setNeedsReauth(!AgaStatus.hasActionCode(result));
                            }
                        });
                    });
        }
    }

    /**
     * Stops the interval ticks and closes every popup.
     */
    public void destroy() {
        AlLog.d("anti destroy");
        stopIntervalAnti();
        dismissAll();
    }

    /**
     * Each tick of the interval task hands the listener's data to model.sendHeartbeat.
     */
    public final void startIntervalAnti() {
        AlLog.d("interval anti start");
        intervalTask.start(listener -> {
            model.sendHeartbeat(listener.data());
        });
    }

    public void setInterval(int interval) {
        intervalTask.setInterval(interval);
    }

    public int getModelState() {
        return model.getInterval();
    }

    public int getModelCount() {
        return model.getState();
    }

    /**
     * Reports the model's reauth flag, which showByKey, the lifecycle callback and the heartbeat
     * handlers raise and lower.
     */
    public boolean isAntiActive() {
        return model.isReauthNeeded();
    }

    public void stopIntervalAnti() {
        AlLog.d("interval anti destroy");
        intervalTask.reset();
    }

    /**
     * Shared entry point that lifecycle, dialog and button handlers use to ask the model for a
     * fresh heartbeat answer.
     */
    public final void reHeartbeat(AlListener<AntiEntity> listener) {
        AlLog.d("anti reHeartbeat");
        model.startHeartbeat(listener);
    }

    /**
     * Clears Retry's requesting flag first, so the next Retry.checkNetwork runs a real network
     * probe instead of going straight to the retry throttle. Button texts and funcs come from the
     * configured health buttons: the first becomes the negative button and the second the positive
     * one, each routed through handleRetryButton.
     */
    @Override
    public void showRetryDialog(final boolean isSmsType, final long parentBtnId) {
        Retry.clearRequesting();
        ConfigModel.Health health = OperateProvider.getInstance().getConfigModel().health;
        final ButtonsEntity entity = new ButtonsEntity();
        entity.parse(health.buttons);

        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_dialog_tip_layout"))
                .negativeButton(entity.getFirstButtonText(),
                        (dialog, which) -> handleRetryButton(dialog, isSmsType,
                                entity.getFirstButton().getFunc(), parentBtnId))
                .positiveButton(entity.getSecondButtonText(),
                        (dialog, which) -> handleRetryButton(dialog, isSmsType,
                                entity.getSecondButton().getFunc(), parentBtnId));

        // Only one retry dialog stays on screen: the previous one is closed before it is replaced.
        if (resultErrorDialog != null) {
            resultErrorDialog.dismiss();
        }
        Activity activity = OperateProvider.getInstance().getActivity();
        resultErrorDialog = new ResultErrorDialog(activity, builder, health.message);
        resultErrorDialog.show();
    }

    @Override
    public void dismissLoading() {
        // Nulling the field makes a second call a no-op.
        if (loadingDialog == null) return;
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    @Override
    public void showParamsError() {
        // Its only button exits the app.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("thee_ope_warning"))
                .positiveButton(Res.string("thee_ope_quit_game"), (dialog, which) ->
                        ApiMain.exitApp(OperateProvider.getInstance().getActivity()));
        Activity activity = OperateProvider.getInstance().getActivity();
        new ConfirmDialog(activity, builder,
                Res.string("thee_ope_anti_params_error")).show();
    }

    /**
     * The link opens through openVendingLink. Both buttons pass the AgaDialog as sub with no
     * previous dialog, so pop_back from here does nothing. The refresh callback re-heartbeats: a
     * rejected answer only shows its message and leaves the dialog open; otherwise the dialog is
     * closed, an action code cancels the login, and an action code plus anti data also lowers the
     * reauth flag and dismisses the dialog field.
     */
    @Override
    public void showAgaDialog(final AgaDialogEntity entity, final Map<String, Object> map) {
        final Activity activity = OperateProvider.getInstance().getActivity();
        dialog = new AgaDialog(activity, entity, v -> {
            openVendingLink(activity, entity.getLink());
        }, (dialog, which) -> handleButton(activity, (AgaDialog) dialog, null, entity.getFirstButton(), map),
                (dialog, which) -> handleButton(activity, (AgaDialog) dialog, null, entity.getSecondButton(), map),
                listener -> reHeartbeat(new AlListener<AntiEntity>() {
                    @Override
                    public void onFinished(AlResult<AntiEntity> result) {
                        if (AgaStatus.isRejected(result)) {
                            ActivityExt.toast(result.message());
                            return;
                        }
                        listener.data().dismiss();
                        if (!AgaStatus.hasActionCode(result)) return;
                        ApiAccount.cancelLogin();
                        if (!AgaStatus.hasAntiData(result)) return;
                        model.setNeedsReauth(false);
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                }));
        dialog.show();
    }

    /**
     * Acts only when both dialogs exist; with a null previous the current dialog stays open, as
     * with pop_back from a popup that was opened with no previous.
     */
    public final void switchDialogs(Dialog previous, Dialog next) {
        if (previous == null || next == null) return;
        previous.dismiss();
        next.show();
    }

    /**
     * Close and switch-account buttons act on the dialog field and carry previous so pop_back can
     * return to it; the link callback passes its own dialog as sub. The refresh callback shows a
     * rejected answer's message and keeps the dialog; otherwise it closes the dialog and cancels
     * the login when the answer has an action code.
     */
    @Override
    public void showAuthDialog(final Dialog previous, final AuthDialogEntity entity,
                               final Map<String, Object> map) {
        final Activity activity = OperateProvider.getInstance().getActivity();
        dialog = new AuthDialog(activity, entity, listener -> reHeartbeat(new AlListener<AntiEntity>() {
            @Override
            public void onFinished(AlResult<AntiEntity> result) {
                if (AgaStatus.isRejected(result)) {
                    ActivityExt.toast(result.message());
                    return;
                }
                listener.data().dismiss();
                if (!AgaStatus.hasActionCode(result)) {
                    return;
                }
                ApiAccount.cancelLogin();
                if (AgaStatus.hasAntiData(result)) {
                    return;
                }
                model.setNeedsReauth(false);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }), v -> handleButton(activity, dialog, previous, entity.getCloseButton(), map),
                v -> handleButton(activity, dialog, previous, entity.getSwitchAccount(), map),
                listener -> handleButton(activity, listener.data(), previous, entity.getBtnLink(), map));
        dialog.show();
    }

    @Override
    public void showManualCheck(final ManualCheckEntity entity, final Map<String, Object> map) {
        // Has no refresh callback; both buttons go through handleButton with no previous dialog.
        final Activity activity = OperateProvider.getInstance().getActivity();
        dialog = new ManualCheckDialog(activity, entity, v -> {
            handleButton(activity, dialog, null, entity.getCloseButton(), map);
        }, v -> {
            handleButton(activity, dialog, null, entity.getSwitchAccount(), map);
        });
        dialog.show();
    }

    @Override
    public void showSync(final SyncEntity entity, final Map<String, Object> map) {
        // Uses the same refresh handling as showAgaDialog; the switch-account button acts on the
        // dialog field and the link callback on its own dialog.
        final Activity activity = OperateProvider.getInstance().getActivity();
        dialog = new SyncDialog(activity, entity, listener -> reHeartbeat(new AlListener<AntiEntity>() {
            @Override
            public void onFinished(AlResult<AntiEntity> result) {
                if (AgaStatus.isRejected(result)) {
                    ActivityExt.toast(result.message());
                    return;
                }
                listener.data().dismiss();
                if (!AgaStatus.hasActionCode(result)) return;
                ApiAccount.cancelLogin();
                if (!AgaStatus.hasAntiData(result)) return;
                model.setNeedsReauth(false);
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        }), v -> handleButton(activity, dialog, null, entity.getSwitchAccount(), map),
                listener -> handleButton(activity, listener.data(), null, entity.getBtnLink(), map));
        dialog.show();
    }

    @Override
    public void showLoading(final LoadingEntity entity, final Map<String, Object> map) {
        // The loading dialog's callback closes it and opens the popup named by entity.getPopupId()
        // from the same map, with no previous dialog.
        final Activity activity = OperateProvider.getInstance().getActivity();
        loadingDialog = new LoadingDialog(activity, entity, listener -> {
            dismissLoading();
            showByKey(null, map, entity.getPopupId());
        });
    }

    @Override
    public void showBubble(BubbleEntity entity, final Map<String, Object> map) {
        // entity.getLink() and entity.getButton() must not be null, because their getters are
        // called without checks.
        final Activity activity = OperateProvider.getInstance().getActivity();
        String channel;
        LinkEntity linkEntity = entity.getLink();
        // When the link has both a url and a name, an anchor with the customonclick: scheme is
        // appended; content "Limit reached", url "u" and name "Info" give Limit reached  <a
        // href='customonclick:u' style='color:#ffa92d'>Info</a>.
        if (AlText.nonEmpty(linkEntity.getUrl(), linkEntity.getName())) {
            channel = entity.getContent() + "  <a href='customonclick:" + linkEntity.getUrl() +
                    "' style='color:#ffa92d'>" + linkEntity.getName() + "</a>";
        } else {
            channel = entity.getContent();
        }
        // The same bubble text is not shown twice in a row
        if (channel.equals(OperateProvider.getInstance().getChannel())) return;
        // Only one bubble banner is kept: the old one is closed before the new one is created.
        if (banner != null) {
            banner.dismiss();
        }
        banner = Bubble.createBubbleNotification(activity, entity, listener -> {
        });
        // The stored text is what the duplicate check above compares against on the next call.
        OperateProvider.getInstance().setChannel(channel);

        // A button is attached only when its func is non-empty; its name is parsed as HTML, and a
        // click runs the action with no dialogs and then closes the banner.
        final ButtonEntity button = entity.getButton();
        if (!TextUtils.isEmpty(button.getFunc())) {
            banner.setPositiveButton(Html.fromHtml(button.getName()), view -> {
                handleButton(activity, null, null, button, map);
                banner.dismiss();
            });
        }
    }

    @Override
    public void showSupplementaryDialog(Dialog previous, final SupplementaryDialogEntity entity,
                                        final Map<String, Object> map) {
        final Activity activity = OperateProvider.getInstance().getActivity();
        // Both buttons pass previous to handleButton, so pop_back returns to the caller's dialog
        // and new_popups closes it too.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_aga_guest_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .negativeButton(entity.getFirstButtonText(),
                        (dialog, which) -> handleButton(activity, (SupplementaryDialog) dialog,
                                previous, entity.getFirstButton(), map))
                .positiveButton(entity.getSecondButtonText(),
                        (dialog, which) -> handleButton(activity, (SupplementaryDialog) dialog,
                                previous, entity.getSecondButton(), map));
        new SupplementaryDialog(activity, entity, builder).show();
    }

    @Override
    public void showPendingBubble(Map<String, Object> map) {
        // Lowers the reauth flag, shows the model's stored bubble if there is one, then clears it
        // so it appears only once.
        model.setNeedsReauth(false);
        BubbleEntity entity = model.getBubble();
        if (entity != null) {
            showBubble(entity, map);
        }
        model.clearBubble();
    }

    @Override
    public void dismissAll() {
        // Also drops any stored bubble and lowers the reauth flag, so a later showPendingBubble
        // shows nothing.
        dismissLoading();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (banner != null) {
            banner.dismissAll();
        }
        model.clearBubble();
        model.setNeedsReauth(false);
    }

    /**
     * Synchronized on this presenter. func must not be null, because a switch on a null String
     * throws NullPointerException; an unknown func does nothing. sub is the dialog that owns the
     * button and previous the one it was opened from; either may be null.
     */
    public final synchronized void handleButton(Activity activity, Dialog sub, Dialog previous,
                                                ButtonEntity button, final Map<String, Object> map) {
        String func = button.getFunc();
        switch (func) {
            case "kill_process":
                // Ticks are stopped before the app exits.
                stopIntervalAnti();
                ApiMain.exitApp(OperateProvider.getInstance().getActivity());
                break;
            case "new_popups":
                // The next popup is built with sub as its previous dialog before sub and previous
                // are closed.
                showByKey(sub, map, button.getPopupId());
                dismissDialogs(sub, previous);
                break;
            case "pop_back":
                switchDialogs(sub, previous);
                break;
            case "exit_game":
            // Both funcs only log the user out; they leave the popups open here.
            case "switch_account":
                ApiAccount.logout();
                break;
            case "exit_popup":
                // The progress dialog is created once and reused by later exit_popup clicks.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity, Res.string("thee_ope_loading"));
                }
                progressDialog.show();
                // A rejected answer keeps the popups and shows its message; otherwise any stored
                // bubble is shown, sub and previous are closed, and an action code also cancels
                // the login.
                reHeartbeat(new AlListener<AntiEntity>() {
                    @Override
                    public void onFinished(AlResult<AntiEntity> result) {
                        progressDialog.dismiss();
                        if (AgaStatus.isRejected(result)) {
                            ActivityExt.toast(result.message());
                            return;
                        }
                        showPendingBubble(map);
                        dismissDialogs(sub, previous);
                        if (AgaStatus.hasActionCode(result)) {
                            ApiAccount.cancelLogin();
                        }
                    }
                });
                break;
        }
    }

    public final void dismissDialogs(Dialog sub, Dialog previous) {
        if (sub != null) {
            sub.dismiss();
        }
        if (previous != null) {
            previous.dismiss();
        }
    }

    /**
     * func comes from the configured health buttons; an unknown value does nothing, and a null one
     * throws NullPointerException from the String switch.
     */
    public final void handleRetryButton(DialogInterface dialog, final boolean isSmsType,
                                        String func, final long parentBtnId) {
        switch (func) {
            case "kill_process":
                stopIntervalAnti();
                ApiMain.exitApp(OperateProvider.getInstance().getActivity());
                break;
            case "retry":
                model.retryAfterLogin(dialog, isSmsType, parentBtnId);
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
        }
    }

    /**
     * Looks up the popup for key and opens it by its runtime type; a null map, a missing key or an
     * unknown type does nothing. Every type except a bubble raises the reauth flag first, and only
     * auth and supplementary dialogs receive previous.
     */
    public final void showByKey(Dialog previous, Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key)) {
            Object value = map.get(key);
            if (value instanceof AgaDialogEntity) {
                model.setNeedsReauth(true);
                showAgaDialog((AgaDialogEntity) value, map);
            } else if (value instanceof AuthDialogEntity) {
                model.setNeedsReauth(true);
                showAuthDialog(previous, (AuthDialogEntity) value, map);
            } else if (value instanceof BubbleEntity) {
                showBubble((BubbleEntity) value, map);
            } else if (value instanceof SupplementaryDialogEntity) {
                model.setNeedsReauth(true);
                showSupplementaryDialog(previous, (SupplementaryDialogEntity) value, map);
            } else if (value instanceof ManualCheckEntity) {
                model.setNeedsReauth(true);
                showManualCheck((ManualCheckEntity) value, map);
            } else if (value instanceof SyncEntity) {
                model.setNeedsReauth(true);
                showSync((SyncEntity) value, map);
            }
        }
    }

    /**
     * Opens the vending app's detail page only when its route action is supported and the link has
     * a positive tid; otherwise a non-empty url opens in a full-screen HTML page inside
     * OperateActivity, and an empty one shows an error toast.
     */
    public final void openVendingLink(Activity activity, LinkEntity entity) {
        if (AlChecker.isActionSupported("com.brinonix.vending.action.ROUTE", "com.brinonix.vending")
                && entity.getTid() > 0) {
            // The same string resource serves as the download referrer and as the trace origin of
            // the launch.
            EventId.EventAttribute.downloadReferrer =
                    Res.getString(Res.string("thee_ope_vending_app_from_main_anti"));
            new VendingAppAction()
                    .setTraceFromResource(Res.string("thee_ope_vending_app_from_main_anti"))
                    .setPostDetail(entity.getTid())
                    .startVendingApp(activity);
        } else if (TextUtils.isEmpty(entity.getUrl())) {
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .url(entity.getUrl())
                    .navigation(1)
                    .start(activity, OperateActivity.class);
        }
    }
}
