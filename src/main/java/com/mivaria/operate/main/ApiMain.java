/*
 * Static entry points the game calls into. Each public method checks its Activity, arguments and
 * initialization state, logs an error on failure and returns early, then hands the work to the
 * account, recharge, quit-dialog or initializer code. Work that touches UI is posted with
 * runOnUiThread, so these methods can be called from any thread that holds a live Activity. Until
 * Initializer reports success, the guarded methods do nothing, return empty defaults or report
 * failure through their listener.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;

public class ApiMain {
	/**
	 * 通知SDK游戏开始
	 * @param activity activity
	 */
	public static void notifyGameStart(Context activity) {
		// Forwards to the DLLImplApk singleton with a fixed integer argument; no Activity or
		// initialization check is done, so this runs even before init.
		DLLImplApk.singleton().onGameStart(activity, 286);
	}

	/**
	 * 检测activity是否有效
	 * @param activity activity
	 */
	public static boolean checkActivity(Activity activity) {
		// Returns the checker's verdict unchanged and only adds an error log, so callers still
		// have to return early on false.
		boolean valid = AlChecker.isActivityValid(activity);
		if(!valid){
			Log.e(OperateProvider.TAG, "Activity cannot be null or isFinishing");
		}
		return valid;
 	}

	/**
	 * 是否己登录
	 */
	public static boolean isLoggedIn() {
		if(!isInitialized()) {
			return false;
		}

		final UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
		// Logged in means a cached user entity exists and its token is non-empty; an entity with a
		// null or empty token counts as logged out.
		return !(null == user || TextUtils.isEmpty(user.getToken()));
	}

	/**
	 * 退出登录
	 */
	public static void logoutAccount() {
		if(!isInitialized()) {
			return;
		}
		ApiAccount.resetLogin();
	}

	/**
	 * SDK初始化
	 * @param activity activity
	 * @param options TheeOptions
	 * @param listener TheeListener
	 */
	public static void init(final Activity activity, final TheeOptions options, final TheeListener listener) {
		// Checks short-circuit in order: Activity, options, game id, listener. The first failure
		// logs its description and ends the call, so the listener is never told about a rejected
		// init.
		if(!checkActivity(activity) ||
				!checkNotNull(options, "TheeOptions options") ||
				!checkNotEmpty(options.getGameId(), "String TheeOptions.getGameId") ||
				!checkNotNull(listener, "TheeListener listener")) {
			return;
		}
		// Initializer.start always runs on the UI thread, even when init is called from a
		// background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Initializer.start(activity, options, listener);
			}
		});
	}

	/**
	 * 调起登录框
	 * @param activity activity
	 * @param listener 回调监听，不可为空
	 */
	public static void login(final Activity activity, final TheeDataListener<TheeUser> listener) {
		// The listener is checked first because every later failure path reports through it.
		if(!checkNotNull(listener, "TheeDataListener<TheeUser> listener")) {
			return;
		}

		// An invalid Activity or missing init is reported asynchronously: after 800 ms on the main
		// looper the listener gets false, code 6, the not-init message and an empty TheeUser,
		// while this call returns at once.
		if(!checkActivity(activity) || !isInitialized()) {
			//未初始化与Activity非法，不调用ApiAccount.login
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onResult(false, 6, getNotInitMessage(activity), new TheeUser());
				}
			}, 800);
			return;
		}
		// Sets the shared static login referrer attribute to the login-interface resource string
		// before the account flow starts.
		EventId.EventAttribute.loginReferrer = Res.getString(Res.string("thee_ope_event_id_login_login_interface"));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ApiAccount.login(activity, listener);
			}
		});
	}

	public static boolean isInitialized() {
		boolean flag = Initializer.isInitialized();
		if(!flag) {
			Log.e(OperateProvider.TAG, OperateProvider.TAG + " not inited");
		}
		return flag;
	}

	/**
	 *  设置用角色信息
	 * @param userData 扩展数据
	 */
	public static void setUserData(String userData) {
		if(!isInitialized()) {
			return;
		}
		OperateProvider.getInstance().getUserProvider().setServer(userData);
	}

	/**
	 * @param activity 用于getString
	 * @return 未初始化
	 */
	public static String getNotInitMessage(Activity activity) {
		// Falls back to the plain "<TAG> not init" text when the Activity is unusable; otherwise
		// the localized string is looked up by name in the host package's resources.
		String msg = OperateProvider.TAG + " not init";
		if(!checkActivity(activity)) {
			return msg;
		}
		Resources resources = activity.getResources();
		if(null != resources) {
			msg = activity.getString(resources.getIdentifier("thee_ope_init_not_yet", "string", activity.getPackageName()));
		}
		return msg;
	}

	/**
	 * 显示账号中心
	 * 例如注销账号
	 */
	public static void showAccountCenter(){
		if(!isInitialized()) {
			return;
		}
		ApiAccount.logout();
	}

	/**
	 * 显示退出游戏的悬浮对话框
	 * @param activity 当前游戏的activity
	 * @param listener 回调监听，不可为空
	 */
	public static void quitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener){
		// Unlike login, a failed check here calls no listener; only the log records it.
		if(!checkActivity(activity)
				|| !isInitialized()
				|| !checkNotNull(listener, "TheeOptions.OnQuitGameListener")) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QuitGame.quitGame(activity, listener);
			}
		});
	}

	/**
	 *  提交角色信息
	 * @param info TheeRoleInfo
	 * @param listener 结果回调监听器
	 */
	public static void submitRoleInfo(TheeRoleInfo info, TheeListener listener) {
		SendRoleInfo.send(info, listener);
	}

	/**
	 * 退出APP
	 */
	public static void exitApp(Activity activity) {
		// IM logout and stopping HostService need a Context, so a null Activity skips them, but
		// App.forceQuit is still called with it.
		if(null != activity) {
			IMContext.getInstance().logout();
			activity.stopService(new Intent(activity, HostService.class));
		}
		App.forceQuit(activity);
	}

	/**
	 * 获取登录后缓存的用户ID和用户token
	 * @return 用户
	 */
	public static TheeUser getCurrentUser() {
		// Returns an empty TheeUser instead of null, both before init and when no user is cached.
		if(!isInitialized()) {
			return new TheeUser();
		}
		final UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
		if(null == user) {
			return new TheeUser();
		}
		return new TheeUser(user.getAccount(), user.getToken());
	}

	public static boolean checkNotNull(Object o, String desc){
		boolean bool = o != null;
		if(!bool){
			Log.e(OperateProvider.TAG, desc+" cannot be null");
		}
		return bool;
	}

	public static boolean checkNotEmpty(String s, String desc){
		boolean bool = !TextUtils.isEmpty(s);
		if(!bool){
			Log.e(OperateProvider.TAG, desc+" cannot be empty");
		}
		return bool;
	}

	/**
	 * 充值
	 * @param activity activity
	 * @param order 订单数据
	 * @param listener 支付结果监听，不可为空
	 */
	public static void recharge(final Activity activity,final TheeOrder order,final TheeListener listener) {
		// The listener and Activity are validated before the init check so that a not-initialized
		// state can be reported through the listener with code 6; order is not checked here.
		if(!checkNotNull(listener, "TheeListener listener")
				|| !checkActivity(activity)){
			return;
		}
		if(!isInitialized()) {
			listener.onResult(false, 6, getNotInitMessage(activity));
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ApiRecharge.getInstance().start(activity, order, listener);
			}
		});
	}
}
