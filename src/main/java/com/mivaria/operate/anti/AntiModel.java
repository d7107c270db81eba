/*
 * Talks to the anti-addiction heartbeat service and turns its replies into presenter actions.
 * sendRequest builds a GET carrying the session token, duration and login data. The reply passes
 * through offline retry, null checks and optional MD5 signature checking before parseResponse
 * stores status, interval and token and acts on the response code. One pending listener gets the
 * outcome once and is then cleared. Failures feed a health counter that can show a retry dialog.
 * Stored per-user offline time is uploaded when a session token first arrives.
 */
package com.mivaria.operate.anti;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;

// 防沉迷数据模块
public class AntiModel {
	public final AntiPresenter presenter;

	public static final String HEARTBEAT_URL = "https://fcm.gameservice.example/heartbeat";

	/**
	 * Set whenever a lock popup, a 401 reply or a health retry dialog is shown. In applyEntity it
	 * makes login replies hold the bubble back instead of showing it.
	 */
	public boolean needsReauth;

	/**
	 * Both stay -1 until a reply is parsed; interval holds the verify-status value, not the
	 * heartbeat interval.
	 */
	public int state = -1;
	public int interval = -1;
	public String token;
	public BubbleEntity bubble;

	/**
	 * Capped at health.maxFailTimes, and reset only when health checks are off or the user is
	 * adult.
	 */
	public int healthFailCount;

	public AntiModel(AntiPresenter presenter) { this.presenter = presenter; }

	public void sendHeartbeat(long sec) { sendRequest(false, sec); }

	/**
	 * notifyListener consumes this, so each start or restart gets at most one callback.
	 */
	public AlListener<AntiEntity> listener;
	public void startHeartbeat(AlListener<AntiEntity> listener) {
		this.listener = listener;
		sendRequest(false, 1);
	}

	public int retryCount;
	/**
	 * Acts only while offline with retries configured for a non-adult. Each call bumps retryCount
	 * and reschedules sendRequest after retryDelay seconds. Once retryCount exceeds retryTimes it
	 * hands off to handleFailure, and it returns true in either case. With retryTimes 3, calls one
	 * to three reschedule and the fourth fails. The count resets only when a call finds the device
	 * online or the condition otherwise false.
	 */
	public final boolean retryOnNetworkError(boolean isLogin, long sec) {
		if (Device.noAvailableNetwork() && getOperateProvider().getConfigModel().anti.retryTimes > 0 && !AdultStatusProvider.isAdult()) {
			retryCount++;
			if (retryCount > getOperateProvider().getConfigModel().anti.retryTimes) {
				if (!AdultStatusProvider.isAdult()) handleFailure(isLogin, null,null, sec);
			} else {
				new Handler().postDelayed(() -> sendRequest(isLogin, sec), getOperateProvider().getConfigModel().anti.retryDelay * 1000L);
			}
			return true;
		}
		retryCount = 0;
		return false;
	}

	public int getInterval() {
		return interval;
	}

	public final OperateProvider getOperateProvider() {
		return OperateProvider.getInstance();
	}

	public void clearBubble() {
		bubble = null;
	}

	public final void clearToken() {
		token = "";
	}

	public void restartHeartbeat(AlListener<AntiEntity> listener) {
		// An empty token together with isLogin true starts a fresh session.
		clearToken();

		this.listener = listener;

		sendRequest(true, 1);
	}

	public final synchronized void sendRequest(final boolean isLogin, final long sec) {
		LoginEntity loginEntity = getOperateProvider().getUserProvider().getLoginEntity();
		Request.get()
				.api(ApiProvider.onSettingDomain(HEARTBEAT_URL))
				.params("token", isLogin ? "" : token)
				.params("env", "1")
				.params("channel", OperateProvider.getInstance().getChannelId())
				.params("runtime", "1")
				.params("gid", TheeOperate.getOptions().getGameId())
				.params("uid", loginEntity.getUid())
				.params("duration", String.valueOf(sec))
				.params("version", "2")
				.params("sdk_version", OperateProvider.getSdkVersion())
				.params("ptid", getOperateProvider().getConfigModel().anti.ptid)
				.params("rich_text_tip", "1")
				.params("device_model", getOperateProvider().getDeviceModel())
				.params("access_token", loginEntity.getToken())
				.execute(result -> {
					// While retries are pending the listener is notified at once with an empty
					// entity, so replies to later retries find no listener.
					if (retryOnNetworkError(isLogin, sec)) {
						notifyListener(result.code(), result.success(), result.message(), new AntiEntity());
						return;
					}
					Response model = result.data();
					if (model == null) {
						// A missing body and a non-JSON body each count as one health failure
						// under the retry-times reason.
						handleFailure(isLogin, "fcm.error.retry.times", null, sec);
						notifyListener(result.code(), result.success(), result.message(), new AntiEntity());
						return;
					}

					JSONObject json = model.json();
					if (json == null) {
						handleFailure(isLogin, "fcm.error.retry.times", null, sec);
						notifyListener(result.code(), result.success(), result.message(), new AntiEntity());
						return;
					}

					// optString returns an empty string when the key is absent, so missing and
					// empty signatures both take the unsigned path.
					String sign = json.optString("sign");
					if (TextUtils.isEmpty(sign)) {
						handleUnsigned(json, isLogin, sec);
					} else {
						verifySign(json, isLogin, sec);
					}
				});
	}

	public final void verifySign(JSONObject json, boolean isLogin, long sec) {
		String sign = json.optString("sign");
		// The sign field is removed first, so the digest covers the remaining JSON text with the
		// configured secret appended.
		json.remove("sign");
		if (sign.equals(Sign.md5(json + getOperateProvider().getConfigModel().anti.signSecret))) {
			parseResponse(json, isLogin);
		} else {
			handleFailure(isLogin, "fcm.error.sign", "sign is:" + sign + ";signJson is:" + json, sec);
		}
	}

	public BubbleEntity getBubble() {
		return bubble;
	}

	public int getState() {
		return state;
	}

	/**
	 * Uploads uid's stored offline seconds without a session token, then zeroes the store whatever
	 * the reply.
	 */
	public final void reportDuration(int sec, String uid) {
		LoginEntity loginEntity = getOperateProvider().getUserProvider().getLoginEntity();
		Request.get()
				.api(ApiProvider.onSettingDomain(HEARTBEAT_URL))
				.params("token", "")
				.params("env", "1")
				.params("runtime", "1")
				.params("gid", TheeOperate.getOptions().getGameId())
				.params("uid", loginEntity.getUid())
				.params("duration", String.valueOf(sec))
				.params("version", "2")
				.params("sdk_version", OperateProvider.getSdkVersion())
				.params("ptid", getOperateProvider().getConfigModel().anti.ptid)
				.params("access_token", loginEntity.getToken())
				.execute(AntiEntity.class, result -> {
					AntiSharedPreferences.putInt(uid, 0);
				});
	}

	public final void handleUnsigned(JSONObject json, boolean isLogin, long sec) {
		// When signatures are required, an unsigned reply is a failure; otherwise it is parsed
		// unchecked.
		if (getOperateProvider().getConfigModel().anti.signRequired) {
			handleFailure(isLogin, "fcm.error.sign", "sign is empty", sec);
		} else {
			parseResponse(json, isLogin);
		}
	}

	public final void parseResponse(JSONObject json, boolean isLogin) {
		final AntiEntity model = new AntiEntity();
		JSONObject jsResult = json.optJSONObject("result");
		// A missing code defaults to 3, which hits the default branch and takes no action.
		final int code = json.optInt("code", 3);
		final String message = json.optString("message", "success");
		model.parse(jsResult);

		state = model.getIdcardStatus();
		interval = model.getVerifyStatus();

		String uid = getOperateProvider().getUserProvider().getLoginEntity().getUid();
		String rToken = model.getToken();
		if (!TextUtils.isEmpty(rToken)) {
			int duration = AntiSharedPreferences.getInt(uid);
			// Offline time is uploaded only when no token was held yet, so later token refreshes
			// just replace the token. For example, 40 stored seconds with an empty token triggers
			// reportDuration(40, uid).
			if (TextUtils.isEmpty(token) && duration > 0) {
				reportDuration(duration, uid);
			}
			token = rToken;
		}

		int newInterval = model.getInterval();
		// A non-positive interval leaves the presenter's current one unchanged.
		if (newInterval > 0) {
			presenter.setInterval(newInterval);
		}

		// take action
		switch (code) {
			case 402: // reset token
				token = "";
				break;
			case 401:
				needsReauth = true;
				presenter.showParamsError();
				break;
			// 100 also stops interval anti checks, 200 only closes loading, and 201 to 203 apply
			// the returned popups.
			case 100:
				presenter.dismissLoading();
				presenter.stopIntervalAnti();
				break;
			case 200:
				presenter.dismissLoading();
				break;
			case 201:
			case 202:
			case 203:
				applyEntity(model, isLogin);
				break;
			default:
				break;
		}
		// Every parsed reply clears the current user's stored offline time, whatever its code.
		AntiSharedPreferences.putInt(uid, 0);
		notifyListener(code, true, message, model);
	}

	public final void notifyListener(final int code, final boolean success, final String message, final AntiEntity model) {
		if (null != listener) {
			listener.onFinished(new AlResult<>(code, success, message, model));
			listener = null;
		}
	}

	public final void applyEntity(final AntiEntity model, final boolean isLogin) {
		applyLockEntity(model);
		if (model.getLoading() == null) presenter.dismissLoading();
		// applyLockEntity runs first and may set needsReauth, so a login reply that carries a lock
		// popup also holds back its bubble for getBubble.
		if (needsReauth && isLogin) {
            bubble = model.getBubble();
		} else if (model.getBubble() != null) {
			presenter.showBubble(model.getBubble(), model.getOtherPopups());
		}
	}

	/**
	 * Only the first popup present in the order AGA, auth, manual check, sync, loading is shown.
	 */
	public final void applyLockEntity(AntiEntity model) {
		if (model.getAgaDialog() != null) {
			needsReauth = true;
			presenter.showAgaDialog(model.getAgaDialog(), model.getOtherPopups());
		} else if (model.getAuthDialog() != null) {
			needsReauth = true;
			presenter.showAuthDialog(null, model.getAuthDialog(), model.getOtherPopups());
		} else if (model.getManualCheck() != null) {
			needsReauth = true;
			presenter.showManualCheck(model.getManualCheck(), model.getOtherPopups());
		} else if (model.getSync() != null) {
			needsReauth = true;
			presenter.showSync(model.getSync(), model.getOtherPopups());
		} else if (model.getLoading() != null) {
			needsReauth = true;
			presenter.showLoading(model.getLoading(), model.getOtherPopups());
		}
	}

	/**
	 * A login failure shows the retry dialog at once. Other failures show it only when the count
	 * equals the maximum. With max 3, the third failure shows it, and because the count stays at
	 * 3, each later failure shows it again.
	 */
	public final void handleFailure(boolean isLogin, String reason, String sign, long duration) {
		ConfigModel.Health h = OperateProvider.getInstance().getConfigModel().health;
		if (h.enabled && !AdultStatusProvider.isAdult()) {
			if(healthFailCount < getOperateProvider().getConfigModel().health.maxFailTimes)
				healthFailCount++;
			if (isLogin || healthFailCount == h.maxFailTimes) {
				needsReauth = true;
				presenter.showRetryDialog(isLogin, duration);
				reportError(isLogin, reason, sign);
			}
		} else {
			healthFailCount = 0;
		}
	}

	// 失败重试
	public void retryAfterLogin(final DialogInterface dialog, final boolean isLogin, final long sec) {
		// A failed network check does nothing and leaves the dialog open. With no logged-in uid
		// the dialog is closed instead of retrying.
		Retry.checkNetwork(result -> {
			if (result.success()) {
				if (TextUtils.isEmpty(getOperateProvider().getUserProvider().getLoginEntity().getUid())) {
					dialog.dismiss();
				} else {
					sendRequest(isLogin, sec);
				}
			}
		});
	}

	public final void reportError(boolean isLogin, String reason, String sign) {
		// A null reason, as from offline retry exhaustion, sends nothing. Login errors share one
		// fixed action.
		if (reason == null) return;
		OpeExpReport m = new OpeExpReport();
		m.setAction(isLogin ? "fcm.error.login" : reason);
		if (reason.equals("fcm.error.sign"))
			m.putEntry("signDescription", sign);
		m.send();
	}

	public boolean isReauthNeeded() {
		return needsReauth;
	}

	public void setNeedsReauth(boolean needsReauth) {
		this.needsReauth = needsReauth;
	}

}
