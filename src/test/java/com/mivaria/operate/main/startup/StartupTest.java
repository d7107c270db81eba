package com.mivaria.operate.main.startup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mivaria.operate.Player;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** After login the start-up ad and the popups of the stand-in's file show in order, once each, and none stays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartupTest {

    @Test
    public void theStartupAdThenEachPopupShowsOnceInOrder() throws Exception {
        Player player = new Player().init();
        JSONObject ads = player.server.file.getJSONObject("ads");
        List<String> images = new ArrayList<>();
        // The expected order is the startup ad first, then the popups, each in file order.
        for (JSONArray list : new JSONArray[] {ads.getJSONArray("startup"), ads.getJSONArray("popups")}) {
            for (int i = 0; i < list.length(); i++) {
                images.add(list.getJSONObject(i).getString("image"));
            }
        }
        // The key is removed after the images were collected, so the expected list still includes
        // this popup.
        ads.getJSONArray("popups").getJSONObject(0).remove("enter"); // a popup that leads nowhere shows all the same
        player.passwordLogin("13800003333", "pw-1");

        List<String> seen = new ArrayList<>();
        for (String image : images) {
            // the player closes each once it and the rest of its round are in
            Player.await(() -> image.equals(showing()) && Startup.results.stream().allMatch(ad -> ad.localPath != null));
            seen.add(showing());
            // Each ad is closed through its close icon, which lets the next one show.
            ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_special_shaped_iv_close")).performClick();
        }
        // The coupon-popup call marks the end of the queue, so no later ad can still appear.
        Player.await(() -> player.server.calls.contains("coupon-popup")); // the queue's end
        assertEquals(images, seen);
        // No StartupDialog may remain showing after the last close.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof StartupDialog && d.isShowing()).count());
        player.stop();
    }

    /** The image URL of the ad that the latest StartupDialog draws, if it shows one. */
    static String showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof StartupDialog) || !dialog.isShowing()) {
            return null;
        }
        ImageView view = dialog.findViewById(Res.id("thee_ope_special_shaped_iv_pic"));
        // The check compares bitmap identity with the loader's bitmap for each ad. Nothing drawn
        // answers null.
        Object drawn = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return Startup.results.stream().filter(ad -> drawn != null && drawn == Startup.imageLoader.getBitmap(ad.image))
                .map(ad -> ad.image).findFirst().orElse(null);
    }
}
