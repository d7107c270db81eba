/*
 * Watches connectivity for the whole process through one static receiver registered on the
 * application context. On each connectivity broadcast, it forwards the device's network type name
 * to a single observer, but only when that name differs from the last one forwarded. register
 * replaces any previous observer. unregister does nothing unless register has run at least once.
 * lastNetworkType survives unregister and register, so re-registering does not resend a type
 * already reported.
 */
package com.mivaria.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivaria.operate.support.Device;

public class NetworkChange {
    public static String lastNetworkType;
    public static NetStateChangeObserver observer;
    public static boolean registered;

    public static String getLastNetworkType() {
        return lastNetworkType;
    }

    public static NetStateChangeObserver getObserver() {
        return observer;
    }

    public static String setLastNetworkType(String lastNetworkType) {
        NetworkChange.lastNetworkType = lastNetworkType;
        return lastNetworkType;
    }

    public static final BroadcastReceiver networkReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                // Skips the broadcast when the current name equals the last forwarded one. While
                // lastNetworkType is null, the first broadcast always passes. Device.networkType()
                // is queried separately for the comparison, the callback and the record.
                if (null !=getLastNetworkType()&& (getLastNetworkType()).equals(Device.networkType().name)){
                    return;
                }
                // With no observer the type is not recorded, so the next broadcast that has an
                // observer still reports it.
                if (null != getObserver()){
                    getObserver().onNetStateChanged(Device.networkType().name);
                    setLastNetworkType(Device.networkType().name);
                }

            }
        }
    };

    public static void register(Context context,NetStateChangeObserver changeObserver){
        // The observer is swapped before registering, so only the latest caller receives changes.
        observer = changeObserver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        registered = true;
    }

    public static void unregister(Context context){
        // Any exception from unregistering, including Android's error for a receiver that is not
        // registered, is swallowed.
        try {
            if (registered) {
                context.getApplicationContext().unregisterReceiver(networkReceiver);
            }
        }catch (Exception e) {
        }
    }

    public interface NetStateChangeObserver {
        void onNetStateChanged(String netWorkState);
    }

}
