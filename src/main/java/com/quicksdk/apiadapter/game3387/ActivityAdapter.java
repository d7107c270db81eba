/*
 * Channel lifecycle adapter. onApplicationInit stores the application context and builds the log
 * tag from the configured channel name, and most Activity callbacks only log. getResId resolves
 * resource IDs through that stored context, so it works only between onApplicationInit and
 * onDestroy, which clears the context and tears down the TheeOperate API. One shared instance is
 * handed out through a lazily loaded holder class.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.quicksdk.apiadapter.IActivityAdapter;
import com.quicksdk.utility.AppConfig;
import com.mivaria.operate.api.TheeOperate;

public class ActivityAdapter implements IActivityAdapter {
	/**
	 * Other adapters copy this value into their own tag fields when they are initialized, so they
	 * see the channel tag only if onApplicationInit has run first.
	 */
	public static String TAG = "";
	private static Context mContext;
	public static int getResId(String aResourceName, String aTypeName) {
		// Looks up the identifier by name and type in the app's own package; Android returns 0
		// when no such resource exists.
		return mContext.getResources().getIdentifier(aResourceName, aTypeName, mContext.getPackageName());
	}
	/**
	 * 启动游戏后最先调用的方法,
	 * 请不要在这里调用除初始化sdk之外的其他factory类方法
	 * 将 Application 的 context传给sdk
	 */
	@Override
	public void onApplicationInit(Context applicationContext){
		mContext = applicationContext;
        String sdkName = AppConfig.getInstance().getConfigValue("quicksdk_channel_name");
        // For example, a channel name of "abc" gives the tag "channel.abc".
        ActivityAdapter.TAG = "channel." + sdkName;
        Log.i(TAG, "onApplicationInit");
    }
	
	//下列生命周期的方法对应游戏Activity的生命周期调用

	@Override
	public void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }
	
	@Override
	public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

	@Override
	public void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }
	
	@Override
	public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }
	
	@Override
	public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }
	
	@Override
	public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }
	
	@Override
	public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
		// After this, getResId must not be called until onApplicationInit stores a context again.
		mContext = null;
		TheeOperate.destroy(activity);
    }
	
	@Override
	public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
    }
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
    }
	
	@Override
	public ClassLoader getClassLoader() {
		return null;
	}

	@Override
	public Resources getResources() {
		return null;
	}


	@Override
	public void startActivity(Intent intent) {
	}
		
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
    }
	
	private static class AdapterHolder {
		private static ActivityAdapter adapter = new ActivityAdapter();
	}
	public static ActivityAdapter getInstance(){
		return AdapterHolder.adapter;
	}

}
