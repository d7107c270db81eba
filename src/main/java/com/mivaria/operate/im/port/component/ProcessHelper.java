/*
 * Reports facts about the current process: its pid, its name read from /proc, and whether a given
 * service class runs under this app's uid. Lookup failures are caught and give null or false
 * instead of an exception.
 */
package com.mivaria.operate.im.port.component;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public final class ProcessHelper {
    public static int getPid() {
        return android.os.Process.myPid();
    }

    /**
     * The cmdline file separates arguments with NUL characters and has no newline, so readLine
     * returns it whole and trim strips the trailing NULs; an empty file makes readLine return
     * null, trim throws, and the catch returns null.
     */
    public static String getCmdline() {
        try {
            int pid = getPid();

            File commandLine = new File("/proc/" + pid + "/cmdline");
            BufferedReader cmdlineReader = new BufferedReader(
                    new FileReader(commandLine));
            String processName = cmdlineReader.readLine();

            processName = processName.trim();
            cmdlineReader.close();

            return processName;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Check if the specified service is running;
     *
     * @param ctx the context of the Android system;
     * @param clz the class of the service
     * @return the service is running or not.
     */
    public static boolean isServiceRunning(Context ctx, Class<?> clz) {
        boolean isInUids = false;
        if (ctx == null) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> appProcessList = am.getRunningServices(Integer.MAX_VALUE);
            int uid = android.os.Process.myUid();
            // A service counts only if it runs under this app's uid and its class name equals
            // clz's name; an exception before any match returns false.
            for (ActivityManager.RunningServiceInfo info : appProcessList) {
                if (info.uid == uid) {
                    if (info.service.getClassName().equals(clz.getName())) {
                        isInUids = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return isInUids;
    }
}
