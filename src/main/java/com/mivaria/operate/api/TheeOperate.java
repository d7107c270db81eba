package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;

/**
 * The type Operate.
 */
public class TheeOperate {

    /**
     * Process-wide mutable state. Both init and setOptions overwrite it, and the last call wins.
     */
    public static TheeOptions options;
    /**
     * Stays null until setUserListener is called.
     */
    public static TheeUserListener userListener;

    /**
     * Destroy
     *
     * @param activity the activity
     */
    public static void destroy(Activity activity) {
        // A null activity skips both steps, so the session stays logged in and HostService keeps
        // running.
        if (activity != null) {
            IMContext.getInstance().logout();
            activity.stopService(new Intent(activity, HostService.class));
        }
    }

    /**
     * Gets {@link TheeOptions}
     *
     * @return the options
     */
    public static TheeOptions getOptions() {
        // Null until init or setOptions has run.
        return options;
    }

    /**
     * Gets {@link TheeUser}
     *
     * @return the current user
     */
    public static TheeUser getUser() {
        return ApiMain.getCurrentUser();
    }

    /**
     * Gets {@link TheeUserListener}
     *
     * @return the user listener
     */
    public static TheeUserListener getUserListener() {
        return userListener;
    }

    /**
     * Gets operate version
     *
     * @return version text
     */
    public static String getVersion() {
        return OperateProvider.getSdkVersion();
    }

    /**
     * Init operate
     *
     * @param context  the context activity
     * @param options  the {@link TheeOptions}
     * @param listener the listener {@link TheeListener}
     */
    public static void init(Activity context, TheeOptions options, TheeListener listener) {
        // Stored before ApiMain.init runs, so getOptions already returns these options during
        // initialisation.
        TheeOperate.options = options;
        ApiMain.init(context, options, listener);
    }

    /**
     * Is user's session valid
     *
     * @return <code>true</code> succeed or <code>false</code> failed
     */
    public static boolean isLogin() {
        return ApiMain.isLoggedIn();
    }

    /**
     * Login
     *
     * @param activity the activity
     * @param listener the listener {@link TheeDataListener}
     */
    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        ApiMain.login(activity, listener);
    }

    /**
     * Logout the session
     */
    public static void logout() {
        ApiMain.logoutAccount();
    }

    /**
     * On game start
     *
     * @param context the context
     */
    public static void onGameStart(Context context) {
        ApiMain.notifyGameStart(context);
    }

    /**
     * Pay with an order
     *
     * @param activity the activity
     * @param order    the {@link TheeOrder}
     * @param listener the listener {@link TheeListener}
     */
    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        ApiMain.recharge(activity, order, listener);
    }

    /**
     * Send role information
     *
     * @deprecated Use {@link #sendRoleInfo(TheeRoleInfo, TheeListener)}
     */
    @Deprecated
    public static void sendRoleInfo(TheeRoleInfo info) {
        // Legacy overload: the result is only logged under the tag OPERATE and never reaches the
        // caller.
        ApiMain.submitRoleInfo(info, new TheeListener() {
            @Override
            public void onResult(boolean status, int code, String error) {
                Log.i("OPERATE", String.format("sendRoleInfo: %s, %s, %s", status, code, error));
            }
        });
    }

    /**
     * Send role information
     *
     * @param info     the {@link TheeRoleInfo}
     * @param listener the listener {@link TheeListener}
     */
    public static void sendRoleInfo(TheeRoleInfo info, TheeListener listener) {
        ApiMain.submitRoleInfo(info, listener);
    }

    /**
     * Should quit game.
     *
     * @param activity the activity
     * @param listener the callback listener {@link OnQuitGameListener}
     */
    public static void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        ApiMain.quitGame(activity, listener);
    }

    /**
     * Sets operate options
     *
     * @param options the options
     */
    public static void setOptions(TheeOptions options) {
        TheeOperate.options = options;
    }

    /**
     * Sets user listener
     *
     * @param listener the listener {@link TheeUserListener}
     */
    public static void setUserListener(TheeUserListener listener) {
        userListener = listener;
    }


    /**
     * Receives the outcome of shouldQuitGame as a single boolean.
     */
    public interface OnQuitGameListener {
        /**
         * On quit game.
         *
         * @param result quit game result
         */
        void onQuitGame(boolean result);
    }

}
