/*
 * Bridges QuickSDK's account interface to the TheeOperate SDK through a single shared instance.
 * login either opens TheeOperate's login or reuses its current user; on success loginSuccessed
 * builds a UserInfo, passes TheeOperate's adult flag to ExtendAdapter and hands the user to
 * Connect, which reports to the game's login notifier. The failure, cancel and logout helpers
 * forward to the matching QuickSDK notifier, each skipping the call when no notifier is
 * registered. The userInfo field is shared state: login and account-switch success set it,
 * logoutSuccessed clears it, and getUserInfo returns it.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.net.Connect;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;

/**
 * 账户相关功能的适配器
 */
public class UserAdapter implements IUserAdapter {

	/**
	 * Stays null until a login or account switch succeeds and is reset to null by logoutSuccessed,
	 * so getUserInfo can return null.
	 */
	private UserInfo userInfo = null;
    private String TAG = ActivityAdapter.TAG; // 游戏客户端LOG区分标志
	 /**
	  * Class initialisation of the holder runs once, so every getInstance call returns the same
	  * adapter, created on first use.
	  */
	 private static class AdapterHolder {
	    private static UserAdapter adapter = new UserAdapter();
	 }
	 
	 public static UserAdapter getInstance() {
	    return AdapterHolder.adapter;
	 }


	/**
	 * 执行登录操作
	 * @param activity
	 */
	 @Override
		public void login(final Activity activity) {
    		Log.d(TAG , "login");
    		try {
				// When TheeOperate already has a logged-in user, its login screen is skipped and
				// the current user is reported as a success, so the game still gets a callback.
				if(!TheeOperate.isLogin()){
					TheeOperate.login(activity, new TheeDataListener<TheeUser>() {
						@Override
						public void onResult(boolean isSuccess, int statusCode, String resMsg, TheeUser bean) {

							if (isSuccess){
								// TheeUser's account becomes the uid and its token the token; the
								// user name is always passed empty.
								UserAdapter.this.loginSuccessed(activity, bean.getAccount(), "", bean.getToken());
							} else{
								// Status code and message are joined into one string, e.g. code 5
								// with "denied" gives "code : 5\tmsg : denied".
								UserAdapter.this.loginFailed("code : " + statusCode + "\tmsg : " + resMsg);
							}
						}
					});
				} else {
					// 已登录时直接使用当前用户
					TheeUser user  = TheeOperate.getUser();
					loginSuccessed(activity, user.getAccount(), "", user.getToken());
				}

    		} catch (Exception ex) {
    			// This catches only exceptions thrown while starting login; failures inside the
    			// asynchronous callback arrive through onResult instead.
    			ExCollector.reportError(ex, ExNode.LOGIN);
				loginFailed(ex);
    		}
	    }
       
    
    /**
     * 执行注销操作
     * @param activity
     */
    @Override
    public void logout(Activity activity) {
    	Log.d(TAG, "logout");
    	// 如果游戏接入的SDK包含注销接口,则执行注销操作
    	try {
			TheeOperate.logout();
    	} catch (Exception ex) {
    		// A thrown exception is reported and turned into a failure on the logout notifier.
    		ExCollector.reportError(ex, ExNode.LOGOUT);
    		logoutFailed(ex);
    	} 
    }
    
    
    /**
     * 角色信息提交
     * @param activity
		 * @param roleInfo 上报的角色信息
		 * @param createRole  是否为创建角色行为
     */
    @Override
	public void setGameRoleInfo(Activity activity , GameRoleInfo roleInfo , boolean createRole) {
		Log.d(TAG, "setGameRoleInfo");
		//角色信息容错逻辑
		CheckGameRoleInfo.setGameRoleInfo(roleInfo);
		TheeRoleInfo theeRoleInfo= new TheeRoleInfo();
		theeRoleInfo.setServerId(roleInfo.getServerID());
		theeRoleInfo.setServerName(roleInfo.getServerName());
		theeRoleInfo.setRoleId(roleInfo.getGameRoleID());
		theeRoleInfo.setRoleName(roleInfo.getGameRoleName());
		theeRoleInfo.setRoleLevel(roleInfo.getGameRoleLevel());
		theeRoleInfo.setRoleCE(roleInfo.getGameRolePower());
		// GameRoleInfo supplies no stage or recharge amount here, so both are sent as empty
		// strings.
		theeRoleInfo.setRoleStage("");
		theeRoleInfo.setRoleRechargeAmount("");
		// The guild field is filled from the party role id.
		theeRoleInfo.setRoleGuild(roleInfo.getPartyRoleId());

		// The result is only logged; the game gets no callback for role submission.
		TheeOperate.sendRoleInfo(theeRoleInfo, new TheeListener() {
			@Override
			public void onResult(boolean isSuccess, int statusCode, String resMsg) {
				Log.d(TAG ,"onResult: "+isSuccess+"\tcode : "+statusCode+"\tmsg : "+resMsg);
			}
		});
	}
    
	/**
	 * 获取用户信息
	 * @param activity
	 * @return
	 */
	 @Override
	 public UserInfo getUserInfo(Activity activity) {
	    return this.userInfo;
	 }
	 
	
	/**
	 * 以下回调接口说明参考QuickSDK SDK开发者文档(Cpp和Java)
	 */
	public void loginSuccessed(Activity activity, String uid, String userName, String token) {
		Log.d(TAG, "login successed");
		// 在这里上传uid、token到游戏服务端进行校验
		userInfo = new UserInfo();
		userInfo.setUID(uid);
		userInfo.setUserName(userName);
		userInfo.setToken(token);
		// The SDK holds the adult status from oauth-isAdult, but no age.
		ExtendAdapter.getInstance().setAdultChannel(AdultStatusProvider.isAdult());

		// Connect carries out the game-side login with the login notifier, so success or failure
		// reaches the game from there rather than from this method.
		Connect.getInstance().login(activity, userInfo,
				QuickSDK.getInstance().getLoginNotifier());
	}
	
	public void loginFailed(Throwable ex) {
		Log.e(TAG, "login failed");
		SdkAdapter.printThrowableInfo(ex);

		// The notifier may not be registered yet; each notify helper below checks for null before
		// calling it.
		if(QuickSDK.getInstance().getLoginNotifier() != null) {
			QuickSDK.getInstance().getLoginNotifier().onFailed(ex.getMessage(), "");
		}
	}

	public void loginFailed(String content) {
		Log.e(TAG, "login failed content：" + content);

		if(QuickSDK.getInstance().getLoginNotifier() != null) {
			// A null message becomes "", so the notifier never receives null.
			QuickSDK.getInstance().getLoginNotifier().onFailed(content == null ? "" : content, "");
		}
	}
	
	public void loginCanceled() {
		Log.d(TAG, "login canceled");
		if(QuickSDK.getInstance().getLoginNotifier() != null) {
			QuickSDK.getInstance().getLoginNotifier().onCancel();
		}
	}


	/**
	 * Works like loginSuccessed, but reports through the switch-account notifier and does not
	 * update the adult status.
	 */
	public void switchAccountSuccessed(Activity activity, String uid,String userName, String token) {
		Log.d(TAG, "switchAccount successed");

		userInfo = new UserInfo();
		userInfo.setUID(uid);
		userInfo.setUserName(userName);
		userInfo.setToken(token);
		Connect.getInstance().login(activity, userInfo,
				QuickSDK.getInstance().getSwitchAccountNotifier());
	}

	public void switchAccountFailed(String content) {
		Log.e(TAG, "switchAccount failed content：" + content);

		if(QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
			QuickSDK.getInstance().getSwitchAccountNotifier().onFailed(content == null ? "" : content, "");
		}
	}

	public void switchAccountCanceled() {
		Log.d(TAG, "switchAccount canceled");

		if(QuickSDK.getInstance().getSwitchAccountNotifier() != null) {
			QuickSDK.getInstance().getSwitchAccountNotifier().onCancel();
		}
	}
	
	public void logoutSuccessed() {
		Log.d(TAG, "logout successed");
		// Cleared before notifying, so getUserInfo already returns null inside the notifier's
		// onSuccess.
		userInfo = null;
		if(QuickSDK.getInstance().getLogoutNotifier() != null) {
			QuickSDK.getInstance().getLogoutNotifier().onSuccess();
		}
	}
	
	public void logoutFailed(Throwable ex) {
		Log.e(TAG, "logout failed");
		SdkAdapter.printThrowableInfo(ex);
		if(QuickSDK.getInstance().getLogoutNotifier() != null) {
			QuickSDK.getInstance().getLogoutNotifier().onFailed(ex.getMessage(),"");
		}
	}

	public void logoutFailed(String content) {
		Log.e(TAG, "logout failed content：" + content);
		if(QuickSDK.getInstance().getLogoutNotifier() != null) {
			QuickSDK.getInstance().getLogoutNotifier().onFailed(content == null ? "" : content, "");
		}
	}

}
