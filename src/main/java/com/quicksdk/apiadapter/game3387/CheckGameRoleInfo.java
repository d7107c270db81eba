package com.quicksdk.apiadapter.game3387;

import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

/**
 * 角色信息容错：游戏上报的角色信息中为空的字段在使用前补上默认值
 */
public class CheckGameRoleInfo {

    private static final String TAG = ActivityAdapter.TAG;

    /**
     * Value given to every empty field; the friend list gets "{}" instead (see Utiles.checkRoleInfo).
     */
    public static final String DEFAULT_VALUE = "0";

    /**
     * Fills the empty fields of roleInfo in place. A null roleInfo is only logged, so the caller's
     * later use of it fails where it is read.
     */
    public static void setGameRoleInfo(GameRoleInfo roleInfo) {
        if (roleInfo == null) {
            Log.e(TAG, "setGameRoleInfo: roleInfo is null");
            return;
        }
        Utiles.checkRoleInfo(roleInfo, DEFAULT_VALUE);
    }
}
