package com.mivaria.operate.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.brinonix.vending.m.services.IIdsBinder;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device ids kept by the vending app, and the vending id (a JSON text with udid and authCode) that
 * its login hands back. {@link #init()} binds the vending app's {@link IIdsBinder} service, reads
 * {@code getIds()} (a JSON object of id names to values) once and unbinds; until then, or without the
 * vending app, there are no ids.
 */
class VendingIdsProvider {

    /**
     * The action the vending app's ids service answers to.
     */
    public static final String ACTION_IDS = IIdsBinder.DESCRIPTOR;

    public final Map<String, String> vendingIds = new LinkedHashMap<>();
    /**
     * volatile, so a value set on one thread is seen by readers on others.
     */
    public volatile String vendingId;
    public boolean bound;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            final IIdsBinder binder = IIdsBinder.Stub.asInterface(service);
            // onServiceConnected() runs on the main thread and getIds() is a blocking binder call,
            // so the read runs on the executor.
            AlContext.executor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateIds(binder.getIds());
                    } catch (Exception e) {
                        AlLog.e(e, "read vending ids failed: %s", e.getMessage());
                    } finally {
                        // The service is released whether the read succeeds or throws, so the ids
                        // are read only once per bind.
                        unbind();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public void init() {
        Context context = AlContext.appContext();
        // bound stops a second bind while one is pending or connected.
        if (context == null || bound || !AlChecker.isVendingAppInstalled()) {
            return;
        }
        Intent intent = new Intent(ACTION_IDS).setPackage(AlChecker.VENDING_PACKAGE);
        try {
            // bindService() returns false when no service answers, so bound stays false and init()
            // can be tried again.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            AlLog.e(e, "bind vending ids service failed: %s", e.getMessage());
        }
    }

    public final void unbind() {
        Context context = AlContext.appContext();
        if (bound && context != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignore) {
            }
        }
        bound = false;
    }

    /**
     * Each key of the JSON object becomes one id; text that is empty or not an object changes
     * nothing.
     */
    public void updateIds(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(ids);
            // Writes happen on the executor and reads on any thread, so both sides lock this map.
            synchronized (vendingIds) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A later reply overwrites keys it repeats and keeps the others; nested values
                    // are stored as their JSON text.
                    vendingIds.put(key, json.optString(key));
                }
            }
        } catch (JSONException e) {
            AlLog.e(e, "vending ids are no JSON object: %s", e.getMessage());
        }
    }

    /**
     * A copy, in the order the ids arrived.
     */
    public Map<String, String> getVendingIds() {
        synchronized (vendingIds) {
            return new LinkedHashMap<>(vendingIds);
        }
    }

    public String getVendingId() {
        return vendingId;
    }

    public void setVendingId(String vendingId) {
        this.vendingId = vendingId;
    }
}
