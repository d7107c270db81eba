/*
 * Single shared controller that owns the floating ball proxy and the user center dialog, and
 * decides when the ball is visible. Three flags record which screens are hiding the ball: user
 * center, pay dialog and account switch. show sets a flag and hides the ball. hideFrom clears the
 * flag and brings the ball back, though for the pay and user center sources only when no other
 * flag still holds it. Ball clicks open the dialog, which reuses or rebuilds a cached
 * UserCenterDialog. Login status from the observed OperateProvider clears the dialog and toggles
 * the account-switch hold, and createBall and showBall rebuild the proxy when the activity
 * changes.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import java.util.Observable;
import java.util.Observer;

/***
 *悬浮球的管理器
 */
public class FabController implements AssistBall.OnAssistBallEventListener, Observer {

    /**
     * Screens that can hide the ball; each maps to one of the flags below.
     */
    public enum ShowSource {
        USER_CENTER,
        ACCOUNT_SWITCH,
        PAY_DIALOG
    }

    /**
     * Set by show and cleared by hideFrom; dismissDialog clears userCenterShowing and
     * payDialogShowing but not accountSwitching.
     */
    public boolean userCenterShowing;
    public boolean accountSwitching;
    public boolean payDialogShowing;
    /**
     * Only onBallClick reads it.
     */
    public boolean disabled;
    public UserCenterDialog dialog;
    public AssistBallProxy proxy;
    /**
     * Requested orientation seen last, shared across instances; -1 until createBall or
     * isOrientationChanged stores one.
     */
    public static int lastOrientation = -1;
    /**
     * Dialog title set through setTitle; when empty, onBallClick falls back to the title in the
     * ball config.
     */
    public String title;
    public static FabController instance;

    /**
     * Registers for OperateProvider notifications, which arrive in update.
     */
    public FabController() {
        OperateProvider.getInstance().addObserver(this);
    }

    public static FabController getInstance() {
        if (instance == null) {
            instance = new FabController();
        }
        return instance;
    }

    @Override
    public void onBallClick() {
        if (disabled) {
            return;
        }
        // A missing ball config makes the click do nothing, and no open event is reported.
        if (TextUtils.isEmpty(title)) {
            if (getOperateProvider().getConfigModel().ballConfig == null) {
                return;
            }
            showDialog(getOperateProvider().getConfigModel().ballConfig.title);
        } else {
            showDialog(title);
        }

        EventReport.reportBallOpen();
    }

    public void hideFrom(ShowSource source) {
        switch (source) {
            // Pay and user center sources show the ball again only when neither other hold is
            // active; closing the user center also passes an empty type to clearRedDot.
            case PAY_DIALOG:
                payDialogShowing = false;
                if (!userCenterShowing && !accountSwitching) {
                    showBall();
                }
                break;
            case USER_CENTER:
                userCenterShowing = false;
                if (!payDialogShowing && !accountSwitching) {
                    showBall();
                    clearRedDot("");
                }
                break;
            // Account switch shows the ball without checking the other holds, then rebinds the red
            // dot on the proxy.
            case ACCOUNT_SWITCH:
                accountSwitching = false;
                showBall();
                if (proxy != null) {
                    proxy.bindRedDot();
                }
                break;
        }
    }


    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }


    public final synchronized void showDialog(String title) {
        // When the red dot provider handles the activity first (showNext returns true), no dialog
        // opens.
        if (RedDotProvider.getInstance().showNext(getOperateProvider().getActivity())) {
            return;
        }
        // An orientation change drops the cached dialog so a new one is built;
        // isOrientationChanged also records the orientation, so a second call returns false.
        if (isOrientationChanged()) {
            dialog = null;
        }
        if (dialog == null) {
            dialog = new UserCenterDialog(getOperateProvider().getActivity(), title);
        } else if (!dialog.canGoBackInPage() || !TextUtils.equals(dialog.url, title)) { // or it shows another page (a notice)
            dialog.dismiss();
            dialog.clearPage();
            dialog = null;
            dialog = new UserCenterDialog(getOperateProvider().getActivity(), title);
        }
        // A dialog that is already showing is dismissed first, so show starts from a hidden
        // dialog.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
        // Opening the dialog holds the ball hidden under USER_CENTER and marks the proxy stopped.
        if (null != proxy) {
            show(ShowSource.USER_CENTER);
            proxy.markStopped();
        }
    }

    public boolean isDialogShowing() {
        if (dialog == null) {
            return false;
        } else {
            return dialog.isShowing();
        }
    }

    public boolean isProxyShowing() {
        if (proxy != null) {
            return proxy.isShowing();
        }
        return false;
    }

    public void clearRedDot(String type) {
        RedDotProvider.getInstance().setCurrentType(type);
    }

    /**
     * Stores the new orientation as a side effect, so each change is reported once.
     */
    public boolean isOrientationChanged() {
        int requestedOrientation = getOperateProvider().getActivity().getRequestedOrientation();
        boolean changed = false;
        if (lastOrientation != requestedOrientation) {
            lastOrientation = requestedOrientation;
            changed = true;
        }
        return changed;
    }

    /**
     * Leaves accountSwitching untouched, so a logout hold set just before survives the dismissal.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.clearPage();
            dialog = null;
        }
        payDialogShowing = false;
        userCenterShowing = false;
    }

    /**
     * Sets this controller as the proxy's event listener; update calls it after login.
     */
    public final void attachListener() {
        if (proxy != null) {
            proxy.setListener(this);
        }
    }

    public final OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }


    public void show(ShowSource source) {
        switch (source) {
            case PAY_DIALOG:
                payDialogShowing = true;
                if (proxy != null) {
                    proxy.hide();
                }
                break;
            case USER_CENTER:
                userCenterShowing = true;
                if (proxy != null) {
                    proxy.hide();
                }
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                if (proxy != null) {
                    proxy.hide();
                }
                break;
        }
    }

    public void setBallIcon(Bitmap bitmap) {
        if (proxy != null) {
            proxy.setLogo(bitmap);
        }
    }

    /**
     * Marks the current dialog's page not ready; the new title is used on the next ball click.
     */
    public void setTitle(String title) {
        if (dialog != null) {
            dialog.setPageReady(false);
        }
        this.title = title;
    }

    public void showUserCenter(String title) {
        if (dialog != null) {
            dialog.setPageReady(false);
        }
        showDialog(title);
    }

    /**
     * Opens the user center at a red dot's URL. Unlike showDialog, it skips the red dot check,
     * which is what called it.
     */
    public void openUrl(String url) {
        if (dialog != null) {
            dialog.dismiss();
            dialog.clearPage();
        }
        // The old dialog is replaced every time, without showDialog's reuse check.
        dialog = new UserCenterDialog(getOperateProvider().getActivity(), url);
        dialog.show();
        if (null != proxy) {
            show(ShowSource.USER_CENTER);
            proxy.markStopped();
        }
    }

    public final void createBall() {
        try {
            // Returns early when config disables the ball or the activity is invalid; any
            // exception, including one from reading the config, is reported as a create error and
            // logged.
            if (!getOperateProvider().getConfigModel().ballConfig.enabled || !AlChecker.isActivityValid(getOperateProvider().getActivity())) {
                return;
            }
            RedDotProvider.getInstance().registerListener();
            // An existing proxy is destroyed before a new one is built for the current activity.
            if (proxy != null) {
                proxy.destroy();
            }
            AssistBall.Builder builder = AssistBall.newBuilder(getOperateProvider().getActivity());
            proxy = new AssistBallProxy(builder);
            proxy.create();
            // Records the orientation so the next showDialog does not treat the first open as a
            // change.
            lastOrientation = getOperateProvider().getActivity().getRequestedOrientation();
        } catch (Throwable e) {
            new OpeExpReport().setAction("operate.popwindow.create")
                    .setError(e).send();
            AlLog.e(e, "this is a ball create exception: %s", e.getMessage());
        }
    }


    public final void showBall() {
        Activity activity = getOperateProvider().getActivity();
        // Does nothing when the ball already shows, config disables it, or the activity is
        // invalid.
        if (isProxyShowing() || !getOperateProvider().getConfigModel().ballConfig.enabled || !AlChecker.isActivityValid(activity)) {
            return;
        }

        if (proxy != null) {
            // The proxy belongs to the activity it was built for, compared by hash code; a new
            // activity gets a fresh ball, otherwise the existing proxy is shown again.
            final boolean activityChanged = proxy.getActivityHash() != activity.hashCode();
            AlLog.v("[FAB] FAB proxy exist, game activity changed? %s", activityChanged);
            if (activityChanged) {
                proxy = null;
                createBall();
            } else {
                proxy.show();
                proxy.onUsageChanged(false, false);
            }
        } else {
            createBall();
        }
    }

    @Override
    public void update(Observable o, Object arg) {

        // On login, dismissDialog clears the pay and user center holds first, so
        // hideFrom(ACCOUNT_SWITCH) can show the ball, then the listener is reattached. On logout,
        // the ball is hidden under ACCOUNT_SWITCH and the dialog closed.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            if (status == UserProvider.LoginStatus.onLogin) {
                dismissDialog();
                hideFrom(ShowSource.ACCOUNT_SWITCH);
                attachListener();
            } else if (status == UserProvider.LoginStatus.onLogout) {
                show(ShowSource.ACCOUNT_SWITCH);
                AlLog.d("ball hide");
                dismissDialog();
                AlLog.d("ball reset");
            }
        }
    }
}
