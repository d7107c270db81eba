package com.mivaria.operate.dll.CocosJs;

import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Reaches the Cocos classes by reflection, so this compiles and runs without them. When they are
 * absent, only a log line results.
 */
public class CocosSpeedUp {
    public static boolean speedUpEnabled = false;

    public static void changeSpeed(double speed) {
        try {
            Class<?> cocos2dxJavascriptJavaBridgeClass = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            final Method evalStringMethod = cocos2dxJavascriptJavaBridgeClass.getDeclaredMethod("evalString", String.class);
            Class<?> cocos2dxHelperClass = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
            Method runOnGLThreadMethod = cocos2dxHelperClass.getDeclaredMethod("runOnGLThread", Runnable.class);
            // The script is evaluated on the GL thread through Cocos2dxHelper.runOnGLThread.
            runOnGLThreadMethod.invoke(null, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locale.ROOT keeps '.' as the decimal mark; e.g. 1.5 is sent as
                        // "cc.ssbq_speed = 1.500000".
                        evalStringMethod.invoke(null, String.format(Locale.ROOT, "cc.ssbq_speed = %f", speed));
                    } catch (Exception e) {
                        AlLog.v("Error invoking evalString: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            AlLog.v("[GT] cocos js speed up error");
        }
    }

    public static boolean isCocosSpeedUp() {
        return speedUpEnabled;
    }

    public static void setCocosSpeedUp(boolean isCocosSpeedUp) {
        speedUpEnabled = isCocosSpeedUp;
    }

}
