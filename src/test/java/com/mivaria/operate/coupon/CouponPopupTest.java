/*
 * Logs in through the Player harness and keeps closing the StartupDialog, once every start-up ad
 * has a local image path, until a showing NewCouponDialog is the latest dialog. It then checks
 * that the popup's grid holds one item per coupon in the server file's list and that the first
 * coupon's name matches.
 */
package com.mivaria.operate.coupon;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.widget.GridView;

import com.mivaria.operate.Player;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** After login the coupon popup shows the coupons the backend hands the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouponPopupTest {

    @Test
    public void popupShowsTheBackendsCouponsAfterLogin() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        // the player first closes the start-up ad and popups, each once its round's images are in
        Player.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Close is tapped only once every Startup result has a localPath, so the round's
            // images are in before the dialog goes.
            if (latest.getClass().getSimpleName().equals("StartupDialog") && latest.isShowing() && Startup.results.stream().allMatch(ad -> ad.localPath != null)) {
                latest.findViewById(Res.id("thee_ope_special_shaped_iv_close")).performClick();
            }
            // The loop ends only when the latest dialog is the coupon popup and it is showing.
            return latest instanceof NewCoupon.NewCouponDialog && latest.isShowing();
        });
        NewCoupon.NewCouponDialog popup = (NewCoupon.NewCouponDialog) ShadowDialog.getLatestDialog();
        JSONArray coupons = player.server.file.getJSONObject("coupons").getJSONArray("list");
        // The grid's adapter count must equal the length of the file's coupon list.
        assertEquals(coupons.length(), ((GridView) popup.findViewById(Res.id("thee_ope_coupon_new_gv_list"))).getAdapter().getCount());
        // The popup's model holds the parsed coupons in the file's order, so index 0 matches the
        // first entry.
        assertEquals(coupons.getJSONObject(0).getString("name"), popup.newCouponModel.coupons.get(0).name);
        player.stop();
    }
}
