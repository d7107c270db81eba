package com.mivaria.operate.im.port.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivaria.operate.im.port.BuildConfig;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.component.ServiceLauncher;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host side of the instant messages, behind MobileIM. It stores the options that HostService reads
 * back, starts the services, forwards user and client id changes to the service side with
 * DAEMON_MESSAGE broadcasts, and hands the HOST_MESSAGE broadcasts (pushed messages, state
 * changes, wake-ups) to the listeners.
 */
public class IMContext {

    public Context context;
    public ImProvider.Options options;
    /**
     * Set only by an init with valid options, and cleared by logout. The guarded methods do
     * nothing while it is false.
     */
    public boolean configured = false;
    public State state = State.OFFLINE;
    public OnSocketStateListener socketStateListener;
    /**
     * Copy-on-write, so a listener may add or remove listeners while messages are being delivered.
     */
    public final List<OnMessageReceiverListener> messageReceivers = new CopyOnWriteArrayList<>();

    public static IMContext getInstance() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        public static final IMContext INSTANCE = new IMContext();
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Saves the media and options for the service and starts it. Without an app key, app secret
     * and channel the options stay saved but nothing starts and isConfigured stays false.
     */
    public synchronized void init(MobileIM.Initializer initializer) {
        IMMedia media = initializer.getMedia();
        IMOptions imOptions = initializer.getOptions();
        context = initializer.getContext();
        options = new ImProvider.Options(context)
                .setAppId(media.getAppKey())
                .setAppSecret(media.getAppSecret())
                .setClientId(media.getChannel())
                .setUidAndToken(media.getUid(), media.getToken())
                .setEnv(imOptions.getEnv().name())
                .setDebuggable(imOptions.isDebug());
        // Saved before the validity check, so the stored options change even when nothing starts.
        saveOptions();
        if (!options.isValid()) {
            AlLog.w("[IMContext] invalid options: %s", options);
            return;
        }
        // The receiver is registered only on the first valid init. A repeated init reuses it, so
        // broadcasts are not delivered twice.
        if (!configured) {
            IntentFilter filter = new IntentFilter(KProvider.ACTION.HOST_MESSAGE_ACTION);
            ServiceLauncher.registerReceiver(context, hostReceiver, filter);
        }
        configured = true;
        startServices(true);
        ServiceHelper.sendTrackState(context);
    }

    public boolean isConfigured() {
        return configured;
    }

    public void changeUid(String uid, String token) {
        if (!configured) {
            return;
        }
        // Saved before the broadcast, so the service side can read the new uid and token.
        options.setUidAndToken(uid, token);
        saveOptions();
        ServiceHelper.sendUidChanged(context, uid, token);
    }

    public void changeClientId(String clientId) {
        // An empty client id is ignored rather than stored.
        if (!configured || TextUtils.isEmpty(clientId)) {
            return;
        }
        options.setClientId(clientId);
        saveOptions();
        ServiceHelper.sendClientIdChanged(context, clientId);
    }

    /**
     * Starts the services if they are not running, and has a running session restore itself.
     */
    public void startService() {
        if (!configured) {
            return;
        }
        startServices(true);
        // Sent after starting, so a session that was already running restores itself.
        ServiceHelper.sendRestore(context);
    }

    /**
     * Releases the session on the service side and stops both services.
     */
    public void stopService() {
        // Needs only the context from init, not a valid configuration. It leaves the receiver and
        // the configured flag as they are.
        if (context == null) {
            return;
        }
        ServiceHelper.sendRelease(context);
        ServiceHelper.stopHostService(context);
        ServiceHelper.stopDeliverService(context);
    }

    /**
     * Stops the services and stops listening; a later init starts over.
     */
    public synchronized void logout() {
        if (!configured) {
            return;
        }
        stopService();
        // The only unregister, matching the single registration in init.
        ServiceLauncher.unregisterReceiver(context, hostReceiver);
        configured = false;
        state = State.OFFLINE;
    }

    public void addMessageReceiver(OnMessageReceiverListener listener) {
        // Null and already-registered listeners are ignored.
        if (listener != null && !messageReceivers.contains(listener)) {
            messageReceivers.add(listener);
        }
    }

    /**
     * With all set every listener is removed, otherwise only the given one.
     */
    public void removeMessageReceiver(OnMessageReceiverListener listener, boolean all) {
        if (all) {
            messageReceivers.clear();
        } else {
            messageReceivers.remove(listener);
        }
    }

    public void setSocketStateListener(OnSocketStateListener listener) {
        this.socketStateListener = listener;
    }

    public final void startServices(boolean foreground) {
        // Only HostService is started with the authority suffix; DeliverService gets none.
        ServiceHelper.startService(context, HostService.class, foreground,
                KProvider.OTHER.AUTHORITY_SUFFIX);
        ServiceHelper.startService(context, DeliverService.class, foreground, null);
    }

    public final void saveOptions() {
        // PrefPersist reads the context from ImProvider, which the service side clears on shutdown.
        if (ImProvider.getContext() == null) {
            ImProvider.setContext(context);
        }
        ServiceHelper.saveOptions(options);
    }

    public final void onPushMessages(ArrayList<Parcelable> notifies) {
        if (notifies == null) {
            return;
        }
        // The results are built once and the same list goes to every listener.
        List<PushResult> results = new ArrayList<>();
        for (Parcelable notify : notifies) {
            PushResult result = new PushResult();
            result.deliver(notify);
            results.add(result);
        }
        for (OnMessageReceiverListener listener : messageReceivers) {
            listener.onMessageReceived(results);
        }
    }

    public final void onStateChanged(State state) {
        this.state = state;
        // Read once, so a concurrent change of the listener cannot slip in between the null check
        // and the call.
        OnSocketStateListener listener = socketStateListener;
        if (listener != null) {
            listener.onSocketStateChanged(state);
        }
    }

    /**
     * Receives HOST_MESSAGE_ACTION broadcasts sent by ServiceHelper on the service side.
     */
    public final BroadcastReceiver hostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!KProvider.ACTION.HOST_MESSAGE_ACTION.equals(intent.getAction())) {
                return;
            }
            String action = intent.getStringExtra(KProvider.INTENT.ACTION_EXTRA);
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case KProvider.INTENT.PUSH_MESSAGE_ACTION:
                    // Set before the list is read, so the Parcelable classes resolve through this
                    // class's loader.
                    intent.setExtrasClassLoader(IMContext.class.getClassLoader());
                    onPushMessages(intent.<Parcelable>getParcelableArrayListExtra(
                            KProvider.INTENT.NOTIFIES_EXTRA));
                    break;
                case KProvider.INTENT.STATE_CHANGED_ACTION:
                    String name = intent.getStringExtra(KProvider.INTENT.STATE_EXTRA);
                    if (!TextUtils.isEmpty(name)) {
                        // State.valueOf throws IllegalArgumentException for a name it does not
                        // know.
                        onStateChanged(State.valueOf(name));
                    }
                    break;
                case KProvider.INTENT.WAKE_UP_ACTION:
                    // The service side found DeliverService gone; start what is missing again.
                    if (configured) {
                        // Restarts with foreground false, and only while still configured.
                        startServices(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
