/*
 * Static entry point to the IM client: every method forwards to the IMContext singleton, so all
 * callers share one configuration, user and set of listeners. Initializer collects an IMMedia and
 * IMOptions, and its submit hands the builder to IMContext.init; InstantMessage calls submit
 * before attaching listeners or resuming. isOnline reports whether the context is configured,
 * while socket state changes arrive through the socket state listener.
 */
package com.mivaria.operate.im.port.api;

import android.content.Context;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;

/**
 * 入口类
 */
public class MobileIM {


    /**
     * 设置用户
     *
     * @param uid   用户UID
     * @param token token
     */
    public static void setUser(String uid, String token) {
        IMContext.getInstance().changeUid(uid, token);
    }

    /**
     * 移除消息监听器
     *
     * @param listener {@link OnMessageReceiverListener}
     */
    public static void removeMessageListener(OnMessageReceiverListener listener) {
        // Passes false so only the given listener goes; start passes null with true to drop all of
        // them.
        IMContext.getInstance().removeMessageReceiver(listener, false);
    }

    /**
     * 检测是否连接
     *
     * @return true or false
     */
    public static boolean isOnline() {
        // Reports the configured state of the context, which InstantMessage uses to decide whether
        // IM is initialized.
        return IMContext.getInstance().isConfigured();
    }

    /**
     * 清除所有监听器
     */
    public static void start() {
        // clean all receivers.
        IMContext.getInstance().removeMessageReceiver(null, true);
    }

    /**
     * 开启服务
     */
    public static void resume() {
        IMContext.getInstance().startService();
    }

    /**
     * 停止服务
     */
    public static void pause() {
        IMContext.getInstance().stopService();
    }

    /**
     * 设置推送TOKEN
     *
     * @param pushToken 推送TOKEN
     */
    public static void setPushToken(String pushToken) {
        // The push token is handed to the context as its client id.
        IMContext.getInstance().changeClientId(pushToken);
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public static String getSdkVersion() {
        return IMContext.getVersion();
    }

    /**
     * 设置Socket状态监听器
     *
     * @param listener {@link OnSocketStateListener}
     */
    public static void setSocketStateListener(OnSocketStateListener listener) {
        // Replaces the context's socket listener with the given one; InstantMessage passes null
        // when unregistering.
        IMContext.getInstance().setSocketStateListener(listener);
    }

    /**
     * 增加一个消息监听器
     *
     * @param listener {@link OnMessageReceiverListener}
     */
    public static void addMessageListener(OnMessageReceiverListener listener) {
        IMContext.getInstance().addMessageReceiver(listener);
    }

    public static void logout()
    {
        IMContext.getInstance().logout();
    }

    public static final class Initializer {
        public final Context context;
        public IMMedia media;
        public IMOptions options;

        public Initializer(Context context) {
            // Keeps only the application context, so an Activity passed in is not held by the
            // builder.
            this.context = context.getApplicationContext();
        }

        public Context getContext() {
            return context;
        }

        public Initializer setMedia(IMMedia media) {
            this.media = media;
            return this;
        }

        public IMMedia getMedia() {
            // Falls back to a new default object without storing it, so each call on an unset
            // builder returns a fresh instance.
            return media == null ? new IMMedia() : media;
        }

        public IMOptions getOptions() {
            return options == null ? new IMOptions() : options;
        }

        public void submit() {
            // Passes the builder itself to IMContext.init, so media and options must be set before
            // this call.
            IMContext.getInstance().init(this);
        }

        public Initializer setOptions(IMOptions options) {
            this.options = options;
            return this;
        }
    }
}
