/*
 * Checks that CheckGameRoleInfo.setGameRoleInfo fills missing or empty fields of a GameRoleInfo in
 * place. It uses "0", or "{}" for the friend list, and leaves fields that hold a value alone.
 */
package com.quicksdk.apiadapter.game3387;

import static org.junit.Assert.assertEquals;

import com.quicksdk.entity.GameRoleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckGameRoleInfoTest {

    @Test
    public void blankFieldsGetDefaultsAndGivenOnesStay() {
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("s9");
        // An empty string counts as blank, as an unset field does.
        role.setGameRoleName("");
        CheckGameRoleInfo.setGameRoleInfo(role);

        assertEquals("s9", role.getServerID());
        assertEquals("0", role.getGameRoleName());
        assertEquals("0", role.getServerName());
        assertEquals("0", role.getGameRoleID());
        assertEquals("0", role.getGameRoleLevel());
        assertEquals("0", role.getGameRolePower());
        assertEquals("0", role.getPartyRoleId());
        assertEquals("{}", role.getFriendlist());
    }
}
