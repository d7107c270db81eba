/*
 * Logs in, opens the user center through the ball, and takes the page's storage, basic and fab
 * interfaces from the WebView's shadow, calling them as the page's script would. Each step checks
 * what it opens (a dialog, a started activity or a notifier callback) and closes it before the
 * next, because the next check awaits the latest dialog of a given name. A value stored at the
 * start is read back later from the customer-service page.
 */
package com.mivaria.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.mivaria.operate.Player;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.StorageJsInterface;
import com.mivaria.operate.extension.ics.FeedbackFragment;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.support.Res;
import com.quicksdk.QuickSDK;
import com.quicksdk.notifier.LogoutNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

/** The user center page's buttons, as its script calls them: companion app, switch account, customer service, its storage, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCenterPageTest {

    @Test
    public void userCenterPageReachesTheCompanionAppAccountsCustomerServiceTheSharedStorageAndLogout() throws Exception {
        Player player = new Player().init();
        player.passwordLogin("13800003333", "pw-1");
        player.tapBall();
        ShadowWebView center = Player.page(Player.awaitDialog("UserCenterDialog").getWindow().getDecorView());
        ((StorageJsInterface) center.getJavascriptInterface("storageNativeApi")).setItem("uc_visits", "1", true);
        BasicJsInterface basic = (BasicJsInterface) center.getJavascriptInterface("basicNativeApi");
        UserCenterJsInterface fab = (UserCenterJsInterface) center.getJavascriptInterface("fabNativeApi");

        // The companion-app button, with the action_args the page passes: title, buttons, and the file's logo card.
        basic.performAction("{\"key\":\"uc_companion_app\",\"action_type\":\"download\",\"action_args\":{\"url\":\"" + player.server.origin()
                + "/files/vending.apk\",\"title\":\"Companion app\",\"prompt\":\"Get the app.\",\"negative_text\":\"Later\",\"positive_text\":\"Download\"}}");
        // A performAction of action_type download opens this dialog; its title and both button
        // labels are the strings from action_args.
        Dialog download = Player.awaitDialog("VendingAppDownloadDialog");
        assertEquals("Companion app", Player.text(download, "thee_id_tv_dialog_title"));
        assertEquals("Later", Player.text(download, "thee_id_tv_negative"));
        assertEquals("Download", Player.text(download, "thee_id_tv_positive"));
        // The logo card is shown, and its image is requested from the test server, whose calls
        // list records the file path.
        assertEquals(View.VISIBLE, download.findViewById(Res.id("thee_ope_box_download_dialog_card_ll")).getVisibility());
        Player.await(() -> player.server.calls.contains("files/vending-logo.png"));
        assertTrue(player.server.calls.contains("files/vending-logo.png"));
        // Dismissed so the next awaited dialog is the account one and not this.
        download.dismiss();

        fab.switchAccount();
        Dialog accounts = Player.awaitDialog("AccountChangeDialog");
        accounts.dismiss();

        // The page asks to switch to an account that is not one of the player's: the player stays as he is.
        int fetched = Collections.frequency(player.server.calls, "game-accounts");
        // The account does not belong to the player; the test waits for a new game-accounts fetch,
        // counted against the earlier total so old fetches cannot satisfy it.
        fab.switchAltAccount("{\"account\":\"20002_1\",\"token\":\"t\"}");
        Player.await(() -> Collections.frequency(player.server.calls, "game-accounts") > fetched);
        // Gives the main looper time to act on the fetched list before checking that the login
        // still holds.
        Player.idleFor(200);
        assertTrue(ApiMain.isLoggedIn());

        // Customer service starts an activity instead of showing a dialog; the shadow only records
        // the intent.
        basic.serviceClick();
        Player.await(() -> shadowOf(player.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(player.activity).getNextStartedActivity();
        // The recorded intent is replayed into an OperateActivity that Robolectric builds and sets
        // up, so its WebView and interfaces exist.
        Activity service = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        ShadowWebView page = Player.page(service.getWindow().getDecorView());
        assertEquals(player.server.origin() + "/files/customer.html", page.getLastLoadedUrl());
        // The SDK's pages share what they stored.
        assertEquals("1", ((StorageJsInterface) page.getJavascriptInterface("storageNativeApi")).getItem("uc_visits"));
        // The page's script first sets its title: the page without a title bar goes on.
        ((FeedbackFragment.FeedbackJsInterface) page.getJavascriptInterface("feedbackNativeApi")).refreshNavigation("Help");
        // Lets the main looper run what the title refresh posts.
        Player.idleFor(100);

        // Logout asks first; confirmed, the game hears it.
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            // Records the success so awaitHeard can find it.
            public void onSuccess() {
                player.heard.add("logout");
            }

            // A failure is recorded with its message, so awaitHeard would return a different
            // string and the check at the end would fail.
            public void onFailed(String message, String trace) {
                player.heard.add("logout failed " + message);
            }
        });
        // Logout shows a confirmation first; nothing reaches the notifier until its positive
        // button is clicked.
        fab.logoutClick();
        Dialog confirm = Player.awaitDialog("ConfirmDialog");
        confirm.findViewById(Res.id("thee_id_tv_positive")).performClick();
        assertEquals("logout", player.awaitHeard("logout"));
        player.stop();
    }
}
