package com.mivaria.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.mivaria.operate.Player;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.StorageJsInterface;
import com.mivaria.operate.extension.ics.FeedbackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The user center page's buttons, as its script calls them: the companion app, customer service, its storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCenterPageTest {

    @Test
    public void userCenterPageReachesTheCompanionAppCustomerServiceAndTheSharedStorage() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        player.tapBall();
        ShadowWebView center = Player.page(Player.awaitDialog("UserCenterDialog").getWindow().getDecorView());
        ((StorageJsInterface) center.getJavascriptInterface("storageNativeApi")).setItem("uc_visits", "1", true);
        BasicJsInterface basic = (BasicJsInterface) center.getJavascriptInterface("basicNativeApi");

        basic.performAction("{\"key\":\"uc_companion_app\",\"action_type\":\"download\",\"action_args\":{}}");
        Player.awaitDialog("VendingAppDownloadDialog").dismiss();

        basic.serviceClick();
        Player.await(() -> shadowOf(player.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(player.activity).getNextStartedActivity();
        Activity service = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        ShadowWebView page = Player.page(service.getWindow().getDecorView());
        assertEquals(player.server.origin() + "/files/customer.html", page.getLastLoadedUrl());
        // The SDK's pages share what they stored.
        assertEquals("1", ((StorageJsInterface) page.getJavascriptInterface("storageNativeApi")).getItem("uc_visits"));
        // The page's script first sets its title: the page without a title bar goes on.
        ((FeedbackFragment.FeedbackJsInterface) page.getJavascriptInterface("feedbackNativeApi")).refreshNavigation("Help");
        Player.idleFor(100);
        player.stop();
    }
}
