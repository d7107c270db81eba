/*
 * Starts activities, optionally with transition animations that transition stores in process-wide
 * static fields. The value -1 means unset. The activity overloads catch any exception and report
 * it as false, while the intent-only overload starts from the application context.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.support.AlContext;

public class IntentLauncher {

    public static int enterAnim = -1;
    public static int exitAnim = -1;
    public static int backEnterAnim = -1;
    public static int backExitAnim = -1;


    /**
     * The override has to follow startActivity directly so it applies to that launch; any
     * exception gives false.
     */
    public static boolean startWithTransition(Activity rightContext, Intent intent, int enterAnim, int exitAnim) {
        boolean ok = true;
        try {
            rightContext.startActivity(intent);
            rightContext.overridePendingTransition(enterAnim, exitAnim);
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    public static boolean start(Activity context, Intent intent) {
        // Animations are used only when both enterAnim and backExitAnim are set, yet enterAnim and
        // exitAnim are the ones passed; for example transition(a, b, -1, -1) still starts without
        // animation.
        if (enterAnim != -1 && backExitAnim != -1) {
            return startWithTransition(context, intent, enterAnim, exitAnim);
        }
        boolean ok = true;
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    public static void transition(int enterAnim, int exitAnim, int backEnterAnim, int backExitAnim) {
        IntentLauncher.enterAnim = enterAnim;
        IntentLauncher.exitAnim = exitAnim;
        IntentLauncher.backEnterAnim = backEnterAnim;
        IntentLauncher.backExitAnim = backExitAnim;
    }


    /**
     * @param intent intent
     */
    public static void start(Intent intent) {
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; the flag is added to
        // the caller's intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
    }
}
