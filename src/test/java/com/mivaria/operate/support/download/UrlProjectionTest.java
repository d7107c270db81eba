/*
 * Tests UrlProjection, which maps a download URL to a file in the download directory, a temp path
 * beside it, and a status derived from those files and the installed packages. Statuses are
 * checked as files appear and then after the package is installed through Robolectric's package
 * manager shadow.
 */
package com.mivaria.operate.support.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UrlProjectionTest {

    @Before
    public void setUp() {
        AlContext.appContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the parent directories, then writes that many zero bytes.
     */
    static void write(String path, int bytes) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[bytes]);
        out.close();
    }

    @Test
    public void eachUrlMapsToItsOwnFileInTheDownloadDir() {
        UrlProjection a = new UrlProjection("http://127.0.0.1/a/box.apk?x=1");
        UrlProjection b = new UrlProjection("http://127.0.0.1/b/box.apk");
        // The file name ends with an underscore and the URL's last path segment, without the
        // query; two URLs with the same last segment still get different paths.
        assertTrue(a.fileName().endsWith("_box.apk"));
        assertNotEquals(a.filepath(), b.filepath());
        assertEquals(UrlProjection.downloadDir(), new File(a.filepath()).getParentFile());
        // The partial file's path is the final path plus .tmp.
        assertEquals(a.filepath() + ".tmp", a.tempFilepath());
        // No extension gets ".apk"; odd characters are replaced.
        assertTrue(new UrlProjection("http://127.0.0.1/get?id=3").fileName().endsWith("_get.apk"));
        // %20 is replaced, so a%20b.apk becomes a name ending in _a_b.apk.
        assertTrue(new UrlProjection("http://127.0.0.1/a%20b.apk").fileName().endsWith("_a_b.apk"));
    }

    @Test
    public void statusFollowsInstalledPackageAndFiles() throws Exception {
        // pkgName names the package whose installation status() checks.
        UrlProjection p = WebkitDownloader.getProjection("http://127.0.0.1/status/app.apk").pkgName("com.example.box");
        assertEquals(UrlProjection.STATUS_NONE, p.status());

        write(p.tempFilepath(), 10);
        // A temp file alone counts as paused.
        assertEquals(UrlProjection.STATUS_PAUSED, p.status());

        write(p.filepath(), 2 * 1024 * 1024);
        assertEquals(UrlProjection.STATUS_SUCCESSFUL, p.status());
        // totalSize is in megabytes: 2 * 1024 * 1024 bytes gives 2.
        assertEquals(2f, p.totalSize, 0.001f);

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.box";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // An installed package takes precedence over the finished file.
        assertEquals(UrlProjection.STATUS_INSTALLED, p.status());
        // An upgrade wants the new file even though the package is there.
        assertEquals(UrlProjection.STATUS_SUCCESSFUL, p.status(true));
    }
}
