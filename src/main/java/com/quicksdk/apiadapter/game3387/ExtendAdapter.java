/*
 * Handles extended function calls. Each of the three call entry points routes function type 105 to
 * getVerifiedInfo and ignores other types, and only the callback variant passes a callback
 * through. getVerifiedInfo writes the stored adult flag and age into the logged-in user from
 * UserAdapter, optionally reports them as JSON, and forwards the user to the plugin call. The flag
 * and age come from setAdultChannel and setAgeChannel; if those were not called, the defaults
 * false and -1 are used.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.BaseCallBack;
import com.quicksdk.Extend;
import com.quicksdk.apiadapter.IExtendAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendAdapter implements IExtendAdapter {
	/**
	 * Copied once when the singleton is built, so it holds the channel tag only if
	 * ActivityAdapter.onApplicationInit ran before.
	 */
	private final String TAG = ActivityAdapter.TAG;

	private boolean adultChannel = false;
	private int ageChannel = -1;

	public void setAdultChannel(boolean realName) {
		this.adultChannel = realName;
		Log.d(TAG, "adultChannel=======" + realName);
	}

	public void setAgeChannel(int age) {
		this.ageChannel = age;
		Log.d(TAG, "ageChannel=======" + age);
	}

	@Override
	public String callFunction(final Activity activity, int funcType) {
		Log.d(TAG, "callFunction&&&&&&&&&&&&&&&&you use funcType===" + funcType);

		switch (funcType) {

		// 获取实名认证信息
		case 105:
			getVerifiedInfo(activity, null);
			break;

		default:
			break;

		}
		// Returns an empty string whatever the function type.
		return "";
	}

	@Override
	public boolean isFunctionSupported(int funcType) {
		Log.d(TAG, "isSupportedFunc&&&&&&&&&&&&&&&&funcType===" + funcType);

		switch (funcType) {

		case 105:
			return false;

		default:
			return false;

		}

	}

	private static class AdapterHolder {
		private static ExtendAdapter adapter = new ExtendAdapter();
	}

	public static ExtendAdapter getInstance() {
		return AdapterHolder.adapter;
	}

	private void getVerifiedInfo(final Activity activity, final BaseCallBack callBack) {
		JSONObject jo = new JSONObject();
		boolean realName = adultChannel;
		int age = ageChannel;
		boolean resumeGame = true;
		// Without a logged-in user nothing is updated or forwarded, and a supplied callback gets
		// no reply.
		if (UserAdapter.getInstance().getUserInfo(activity) == null) {
			Log.d(TAG, "getVerifiedInfo: user not logged in");
			return;
		}
		try {
			jo.put("uid", UserAdapter.getInstance().getUserInfo(activity).getUID());
			jo.put("age", age);
			jo.put("realName", realName);
			jo.put("resumeGame", resumeGame);
			jo.put("other", "");

		} catch (JSONException e) {
		}

		String msg = jo.toString();
		if (callBack != null) {
			Log.d(TAG, msg);
			callBack.onSuccess(jo);
		}
		// The flag is stored as "1" for adult and "0" otherwise, and the age as decimal text, so
		// an unset age becomes "-1".
		UserAdapter.getInstance().getUserInfo(activity).setRealName(realName ? "1" : "0");
		UserAdapter.getInstance().getUserInfo(activity).setAge("" + age);

		Extend.getInstance().callPlugin(activity, 10086,
				UserAdapter.getInstance().getUserInfo(activity));
	}

	@Override
	public void callFunctionWithParams(Activity activity, int funcType, Object... params) {
		Log.d(TAG, "callFunctionWithParams&&&&&&&&&&&&&&&&you use funcType===" + funcType);
		switch (funcType) {

		case 105:
			getVerifiedInfo(activity, null);
			break;

		default:
			break;

		}

	}

	@Override
	public void callFunctionWithParamsCallBack(Activity activity, int funcType, BaseCallBack callBack,
			Object... params) {
		Log.d(TAG, "callFunctionWithParamsCallBack&&&&&&&&&&&&&&&&you use funcType===" + funcType);
		switch (funcType) {

		case 105:
			getVerifiedInfo(activity, callBack);
			break;

		default:
			break;

		}

	}

}
