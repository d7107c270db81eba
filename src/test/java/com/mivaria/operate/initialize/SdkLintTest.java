package com.mivaria.operate.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.support.AlContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkLintTest {

    @Test
    public void missingManifestEntriesBecomeIssuesWithHelpLinks() {
        Application app = RuntimeEnvironment.getApplication();
        AlContext.appContext = app;
        AlContext.options = new AlContext.Options(app).authority("operate");
        SdkLint lint = new SdkLint(app, false, new ConfigModel().lintPrompt);

        // The project's own manifest declares everything the SDK needs.
        assertTrue(lint.lint().toString(), lint.lint().isEmpty());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        List<SdkLint.Issue> issues = lint.lint();

        assertEquals(1, issues.size());
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, issues.get(0).name);
        assertEquals("https://help.example/lint#permission", issues.get(0).buildUrl("https://help.example/lint#top"));
    }
}
