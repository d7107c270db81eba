/*
 * Initializes and shuts down the channel SDK. init reads the game ID, screen orientation and
 * full-screen flag from AppConfig, passes them to TheeOperate.init, and registers a logout
 * listener that forwards to UserAdapter. exit asks the channel whether to quit and reports the
 * answer through the QuickSDK exit notifier. The success and failure helpers forward results to
 * the init and exit notifiers when those are set. printThrowableInfo logs a full stack trace for
 * the failure paths here and in PayAdapter.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.utility.AppConfig;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUserListener;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SdkAdapter implements ISdkAdapter {

	/**
	 * Static copy taken when the class loads, so it holds the channel tag only if
	 * ActivityAdapter.onApplicationInit ran before.
	 */
	private static String TAG = ActivityAdapter.TAG;

	/**
	 * Never changed, so isShowExitDialog always reports true.
	 */
	private boolean channelHasExitDialog = true;
	public void init(final Activity activity) {
		Log.d(TAG, "init");
		try {
			String channelGameID = AppConfig.getInstance().getConfigValue("channel_game_id");
			String screenOrientation = AppConfig.getInstance().getConfigValue("screenOrientation");
			String hasFullScreenConfig = AppConfig.getInstance().getConfigValue("channel_full_screen");

			// 0: 横屏, 1: 竖屏
			int orientation = 1;
			// Any value other than "landscape" selects portrait. If the config value is null, this
			// call throws and init ends in initFailed.
			if (screenOrientation.equals("landscape"))
				orientation = 0;

			Log.d(TAG, "init: channel_full_screen == " + hasFullScreenConfig);
			TheeOptions options = new TheeOptions.Builder(activity)
					.setGameId(channelGameID)
					.setOrientation(orientation)
					.compatNotch(hasFullScreenConfig.equals("true"))
					.build();
			TheeOperate.init(activity, options, new TheeListener() {
				@Override
				public void onResult(boolean isSuccess, int errCode, String errMessage) {
					if (isSuccess)
						initSuccessed();
					else
						initFailed("code : " + errCode + "\tmsg : " + errMessage);
				}
			});
			// Registered right after init is requested, without waiting for its result.
			TheeOperate.setUserListener(new TheeUserListener() {
				@Override
				public void onLogout() {
					UserAdapter.getInstance().logoutSuccessed();
				}
			});
		} catch (Exception e) {
			ExCollector.reportError(e, ExNode.INIT);
			initFailed(e);
		}
	}

	@Override
    public boolean isShowExitDialog() {
        return channelHasExitDialog;
    }

	//返回当前游戏支持的渠道的版本（这是一个字串）
	public String getSdkSubVersion(){
		return "1";
	};

	/**
	 * 获取接入渠道sdk版本 如：1.1.1
	 */
	@Override
	public String getChannelSdkVersion() {
		return "1.6.0";
	}

	/**
	 * 渠道检查更新
	 */
	@Override
	public void checkUpdate(Activity activity) {

	}

	/**
	 * sdk退出方法，会执行在游戏开始的Activity中
	 */
	public void exit(final Activity activity) {
		Log.d(TAG, "exit");
		try {
			TheeOperate.shouldQuitGame(activity, new TheeOperate.OnQuitGameListener() {
				@Override
				public void onQuitGame(boolean shouldQuit) {
					// On quit, the channel SDK is destroyed before the exit notifier gets success;
					// otherwise the notifier gets a failure with an empty message.
					if (shouldQuit) {
						TheeOperate.destroy(activity);
						exitSuccessed();
					} else {
						exitFailed("");
					}
				}
			});
		} catch (Exception e) {
			ExCollector.reportError(e, ExNode.EXIT);
			Log.e(TAG, "ex " + e.toString());
			// An exception while asking the channel still reports a successful exit.
			exitSuccessed();
		}
	}

	public void initSuccessed() {
		Log.d(TAG, "init successed");
		if (QuickSDK.getInstance().getInitNotifier() != null) {
			QuickSDK.getInstance().getInitNotifier().onSuccess();
		}
	}

	public void initFailed(Throwable throwable) {
		Log.e(TAG, "init failed");
		printThrowableInfo(throwable);
		if (QuickSDK.getInstance().getInitNotifier() != null) {
			QuickSDK.getInstance().getInitNotifier().onFailed(throwable.getMessage(), "");
		}
	}

	public void initFailed(String content) {
		Log.e(TAG, "init failed:" + content);
		if (QuickSDK.getInstance().getInitNotifier() != null) {
			QuickSDK.getInstance().getInitNotifier().onFailed(content == null ? "" : content, "");
		}
	}

	public void exitSuccessed() {
		Log.d(TAG, "exit successed");
		if (QuickSDK.getInstance().getExitNotifier() != null) {
			QuickSDK.getInstance().getExitNotifier().onSuccess();
		}
	}

	public void exitFailed(Throwable throwable) {
		Log.e(TAG, "exit failed");
		printThrowableInfo(throwable);
		if (QuickSDK.getInstance().getExitNotifier() != null) {
			QuickSDK.getInstance().getExitNotifier().onFailed(throwable.getMessage(), "");
		}
	}

	public void exitFailed(String content) {
		Log.e(TAG, "exit failed :" + content);
		if (QuickSDK.getInstance().getExitNotifier() != null) {
			QuickSDK.getInstance().getExitNotifier().onFailed(content == null ? "" : content, "");
		}
	}


	public static void printThrowableInfo(Throwable e) {
		Log.e(TAG, "====printThrowableInfo begin====");
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The stack trace is written into a string so it can go to Logcat as one error entry.
		e.printStackTrace(printWriter);
		Log.e(TAG, writer.toString());
		Log.e(TAG, "====printThrowableInfo end====");
	}

	private static class AdapterHolder {
		private static SdkAdapter adapter = new SdkAdapter();
	}

	public static SdkAdapter getInstance() {
		return AdapterHolder.adapter;
	}
}
