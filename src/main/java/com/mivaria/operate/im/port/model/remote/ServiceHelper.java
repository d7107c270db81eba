/*
 * Collects the cross-process plumbing for the IM module. It starts services directly or through a
 * content provider, and stops them on older platforms. It sends package-scoped broadcasts that
 * carry sub-actions between the host and daemon actions, and loads or saves ImProvider.Options in
 * preferences. Each broadcast sets the package, an action and an ACTION_EXTRA sub-action from
 * KProvider, matching what IMWorker's receiver checks. Every broadcast method returns silently on
 * a null context.
 */
package com.mivaria.operate.im.port.model.remote;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.component.ProcessHelper;
import com.mivaria.operate.im.port.component.ServiceLauncher;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;

public final class ServiceHelper {

    // Start and launch the Service
    public static void startService(Context ctx,
                                    Class<? extends Service> serviceClass,
                                    boolean foreground,
                                    String providerRawQuery) {
        // A null context or an already running service ends the call, so repeated calls do not
        // start the service again.
        if (ctx == null || ProcessHelper.isServiceRunning(ctx, serviceClass)) {
            return;
        }
        AlLog.d("startService: n=%s,f=%s,r=%s",
                serviceClass.getName(), foreground, providerRawQuery);
        Intent intent = new Intent();
        intent.setComponent(
                new ComponentName(ctx, serviceClass));
        intent.setPackage(ctx.getPackageName());
        // Below API 26, or when foreground is requested, the service is started directly. On API
        // 26 and up, a background start goes through startProvider with providerRawQuery instead,
        // and a null or empty query then starts nothing.
        if (foreground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ServiceLauncher.startService(ctx, intent);
        } else {
            startProvider(ctx, providerRawQuery);
        }
    }

    public static void startProvider(Context ctx, String rawQuery) {
        if (ctx == null || TextUtils.isEmpty(rawQuery)) {
            return;
        }
        try {
            AlLog.d("startProvider: r=%s", rawQuery);
            Uri providerUri =
                    Uri.parse("content://" + ctx.getPackageName() + rawQuery);
            ServiceLauncher.callProvider(ctx, providerUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void startServiceFromProvider(Context ctx, Class<? extends Service> serviceClass) {
        if (ctx == null) {
            return;
        }

        try {
            AlLog.d("startServiceFromProvider: s=%s, alive?%s", serviceClass.getName(),
                    ProcessHelper.isServiceRunning(ctx, serviceClass));
            ImProvider.setContext(ctx.getApplicationContext());
            // newInstance needs a public no-argument constructor. The instance is made here rather
            // than by the system, and onStartCommand is called on it directly with a null intent
            // and zero flags and start id.
            Service service = serviceClass.newInstance();
            service.onStartCommand(null, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopDeliverService(Context ctx) {
        // From API 26 on, both stop methods return without doing anything; below that they stop
        // the service through ServiceLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        Intent intent = new Intent(ctx, DeliverService.class);
        ServiceLauncher.stopService(ctx, intent);
    }

    public static void stopHostService(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        Intent intent = new Intent(ctx, HostService.class);
        ServiceLauncher.stopService(ctx, intent);
    }


    public static void sendPushMessage(Context ctx, ArrayList<NotifyModel> pushMessages) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(KProvider.ACTION.HOST_MESSAGE_ACTION);  // 应用内动作
        intent.setPackage(ctx.getPackageName());  // 只发给本应用
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.PUSH_MESSAGE_ACTION);
        // putParcelableArrayListExtra takes a list of Parcelable, so NotifyModel has to implement
        // Parcelable for this to compile.
        intent.putParcelableArrayListExtra(KProvider.INTENT.NOTIFIES_EXTRA, pushMessages);
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    public static void sendStateChanged(Context ctx, State state) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(KProvider.ACTION.HOST_MESSAGE_ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.STATE_CHANGED_ACTION);
        // Only the enum name is sent, and state must be non-null or name() throws.
        intent.putExtra(KProvider.INTENT.STATE_EXTRA, state.name());
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    public static void sendWakeUp(Context ctx, boolean fromDaemon) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.WAKE_UP_ACTION);
        // The flag picks the action: false sends with the host action, true with the daemon
        // action.
        if (!fromDaemon) {
            intent.setAction(KProvider.ACTION.HOST_MESSAGE_ACTION);
        } else {
            intent.setAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);
        }
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    public static void sendClientIdChanged(Context ctx, String clientId) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setPackage(ctx.getPackageName());
        intent.setAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.CLIENT_ID_CHANGED_ACTION);
        intent.putExtra(KProvider.MEDIA.CLIENT_ID_KEY, clientId);
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    public static void sendUidChanged(Context ctx, String uid, String token) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setPackage(ctx.getPackageName());
        intent.setAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.UID_CHANGED_ACTION);
        intent.putExtra(KProvider.MEDIA.UID_KEY, uid);
        // The literal equals MEDIA.TOKEN_KEY and is the same name IMWorker's receiver reads the
        // token from.
        intent.putExtra("token", token);
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    public static void sendTrackState(Context ctx) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.TRACK_STATE_ACTION);
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    public static void sendRestore(Context ctx) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setPackage(ctx.getPackageName());
        intent.setAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.RESTORE_ACTION);
        ServiceLauncher.sendBroadcast(ctx, intent);
    }

    /**
     * ctx must be non-null for the Options constructor. Missing preferences fall back to false,
     * empty strings and env ONLINE; with nothing saved, isValid is false because appId, appSecret
     * and clientId are empty.
     */
    public static ImProvider.Options loadOptions(Context ctx) {

        ImProvider.Options options = new ImProvider.Options(ctx);

        options.setDebuggable(PrefPersist.getBoolean(KProvider.MEDIA.DEBUGGABLE_KEY, false));
        options.setAppSecret(PrefPersist.getString(KProvider.MEDIA.APP_SECRET_KEY, ""));
        options.setAppId(PrefPersist.getString(KProvider.MEDIA.APP_ID_KEY, ""));
        options.setUidAndToken(
                PrefPersist.getString(KProvider.MEDIA.UID_KEY, ""),
                PrefPersist.getString(KProvider.MEDIA.TOKEN_KEY, ""));
        options.setClientId(PrefPersist.getString(KProvider.MEDIA.CLIENT_ID_KEY, ""));
        options.setEnv(PrefPersist.getString(KProvider.MEDIA.ENV_KEY, "ONLINE"));

        AlLog.d("restore %s", options);

        return options;
    }

    /**
     * Writes the same keys that loadOptions reads, so a saved Options comes back on the next load;
     * IMWorker.saveSession also rewrites clientId, uid and token.
     */
    public static void saveOptions(ImProvider.Options options) {
        AlLog.d("save %s", options);
        PrefPersist.putBoolean(KProvider.MEDIA.DEBUGGABLE_KEY, options.isDebuggable());
        PrefPersist.putString(KProvider.MEDIA.APP_SECRET_KEY, options.getAppSecret());
        PrefPersist.putString(KProvider.MEDIA.APP_ID_KEY, options.getAppId());
        PrefPersist.putString(KProvider.MEDIA.UID_KEY, options.getUid());
        PrefPersist.putString(KProvider.MEDIA.TOKEN_KEY, options.getToken());
        PrefPersist.putString(KProvider.MEDIA.CLIENT_ID_KEY, options.getClientId());
        PrefPersist.putString(KProvider.MEDIA.ENV_KEY, options.getEnv());
    }

    /**
     * Same shape as sendRestore, but carries the release sub-action, which IMWorker's
     * actionReceiver leaves to its default branch.
     */
    public static void sendRelease(Context ctx) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(KProvider.ACTION.DAEMON_MESSAGE_ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(KProvider.INTENT.ACTION_EXTRA, KProvider.INTENT.RELEASE_ACTION);
        ServiceLauncher.sendBroadcast(ctx, intent);
    }
}
