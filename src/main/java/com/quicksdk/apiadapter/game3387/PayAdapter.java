/*
 * Runs a payment through the TheeOperate API. pay stores the order ID and order info, checks that
 * the order ID begins with the configured channel type, builds a TheeOrder from the order and role
 * data, and reports the channel's result through the QuickSDK pay notifier. The stored order
 * fields are shared by the helpers and the success, failure and cancel callbacks, so these read
 * the latest order passed to pay.
 */
package com.quicksdk.apiadapter.game3387;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IPayAdapter;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.utility.AppConfig;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;

public class PayAdapter implements IPayAdapter {
	/**
	 * Copied when the singleton is created, so it holds the channel tag only if
	 * ActivityAdapter.onApplicationInit ran first.
	 */
	private String TAG =  ActivityAdapter.TAG;
    private String orderID;
    private OrderInfo orderInfo;
	@Override
	public void pay(final Activity activity,final String orderId,final String channelOrderId, final OrderInfo orderInfo, GameRoleInfo gameRoleInfo) {
		Log.d(TAG, "pay");
		// At this point payFailed reads the stored field, which still holds the previous order or
		// null; with null it sends an empty CP order ID.
		if (orderInfo == null) {
			Log.e(TAG, "pay orderInfo is null error, return");
			payFailed("没有订单信息");
			return;
		}
		this.orderID = orderId;
        this.orderInfo = orderInfo;
		try {
			CheckGameRoleInfo.setGameRoleInfo(gameRoleInfo);
			int channel = AppConfig.getInstance().getChannelType();
			// 订单号须以渠道类型开头
			if (TextUtils.isEmpty(getOrderId()) || !getOrderId().startsWith(channel + "")) {
				payFailed("订单生成失败");
				return;
			}

			TheeOrder order = new TheeOrder(orderInfo.getAmount(), getOrderId(), orderInfo.getGoodsName())
					.serverId(gameRoleInfo.getServerID())
					.serverName(gameRoleInfo.getServerName())
					.roleId(gameRoleInfo.getGameRoleID())
					.roleName(gameRoleInfo.getGameRoleName())
					.roleLevel(gameRoleInfo.getGameRoleLevel());
			TheeOperate.recharge(activity, order, new TheeListener() {
				@Override
				public void onResult(boolean isSuccess, int errCode, String errMessage) {
					// The listener's result maps to paySuccessed, or to payFailed with the error
					// code and message joined by a tab.
					if (isSuccess)
						paySuccessed();
					else
						payFailed("code : " + errCode + "\tmsg : " + errMessage);
				}
			});

        } catch (Exception e) {
			// Any exception, including one from a null gameRoleInfo, is reported and ends the
			// payment as failed.
			ExCollector.reportError(e, ExNode.PAY);
            payFailed(e);
        }
    }

	@Override
	public void charge(Activity activity, OrderInfo orderInfo, GameRoleInfo gameRoleInfo) {

	}

	@Override
	public String getPayParams() {
		return null;
	}
	
	public String getGoodsDes() {
		// A count of 1 adds no prefix: count 3 of "Gem" gives "3Gem", and count 1 gives "Gem".
		return (orderInfo.getCount() == 1 ? "" : orderInfo.getCount()) + orderInfo.getGoodsName();
	}


    public String getOrderId() {
		// Prefers the order ID passed to pay and falls back to the CP order ID when that ID is
		// null or empty.
		return TextUtils.isEmpty(orderID) ? orderInfo.getCpOrderID() : orderID;
	}

	public String getCallbackURL() {
		return AppConfig.getInstance().getConfigValue("callbackUrl");
	}

    public void paySuccessed() {
        Log.d(TAG, "pay success");

        if (QuickSDK.getInstance().getPayNotifier() != null) {
            QuickSDK.getInstance().getPayNotifier().onSuccess(orderID, orderInfo.getCpOrderID(), orderInfo
                    .getExtrasParams());
        }
    }

    /**支付失败回调
	 * @param throwable
     */
	public void payFailed(Throwable throwable) {
        Log.e(TAG, "pay failed");
        SdkAdapter.printThrowableInfo(throwable);

        if (QuickSDK.getInstance().getPayNotifier() != null) {
            QuickSDK.getInstance().getPayNotifier().onFailed(orderInfo.getCpOrderID(), throwable.getMessage(), "");
        }
    }

	/**支付失败回调
	 * @param content 错误信息
	 */
	public void payFailed(String content) {
		Log.e(TAG, "pay failed: " + content);
		if (QuickSDK.getInstance().getPayNotifier() != null) {
			QuickSDK.getInstance().getPayNotifier().onFailed(orderInfo == null ? "" : orderInfo.getCpOrderID(), content == null ? "" : content, "");
		}
	}

    /**支付取消回调
     */
    public void payCanceled() {
        Log.d(TAG, "pay canceled");
        if (QuickSDK.getInstance().getPayNotifier() != null) {
            QuickSDK.getInstance().getPayNotifier().onCancel(orderInfo == null ? "" : orderInfo.getCpOrderID());
        }
    }
	

	private static class AdapterHolder {
		private static PayAdapter adapter = new PayAdapter();
	}

	public static PayAdapter getInstance(){
		return AdapterHolder.adapter;
	}

}
