/*
 * Runs SdkLint against the test app's manifest twice, first as declared and then with its
 * requested permissions cut down to INTERNET alone. It checks the one issue that results and the
 * help link built for it. The second test strips the permissions the same way before Player.init
 * and finds that issue listed in the SDK issue dialog.
 */
package com.mivaria.operate.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.Player;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkLintTest {

    @Test
    public void missingManifestEntriesBecomeIssuesWithHelpLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // AlContext's static context and options are filled in before SdkLint is created; the
        // options carry the "operate" authority.
        AlContext.appContext = app;
        AlContext.options = new AlContext.Options(app).authority("operate");
        SdkLint lint = new SdkLint(app, false, new ConfigModel().lintPrompt);

        // The project's own manifest declares everything the SDK needs.
        assertTrue(lint.lint().toString(), lint.lint().isEmpty());

        // The shadow package manager hands back the live PackageInfo, so overwriting
        // requestedPermissions changes what the next lint() sees without reinstalling anything.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        List<SdkLint.Issue> issues = lint.lint();

        // With only INTERNET kept, ACCESS_NETWORK_STATE is the one requirement left unmet, hence
        // exactly one issue.
        assertEquals(1, issues.size());
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, issues.get(0).name);
        // buildUrl keeps the given help page and swaps its fragment for one naming the issue's
        // kind, here the permission section.
        assertEquals("https://help.example/lint#permission", issues.get(0).buildUrl("https://help.example/lint#top"));
    }

    @Test
    @Config(application = Application.class)
    public void aGameLackingAPermissionMeetsTheSdkIssueDialogAtInit() throws Exception {
        Player player = new Player();
        // The permissions are stripped before init(), since the issue dialog is expected to appear
        // during init.
        shadowOf(player.app.getPackageManager()).getInternalMutablePackageInfo(player.app.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.INTERNET};
        player.init();
        Dialog dialog = Player.awaitDialog("SdkIssueDialog");
        assertEquals("SDK integration issues", Player.text(dialog, "thee_id_tv_dialog_title"));
        LinearLayout issues = dialog.findViewById(Res.id("m4399_ope_init_issues_container"));
        // Each issue becomes a TextView child of the container; the first child names the missing
        // permission.
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, ((TextView) issues.getChildAt(0)).getText().toString());
        player.stop();
    }
}
