/*
 * Runs TaskDownload synchronously and checks its completion codes, progress reports, resume and
 * MD5 check. DIRECT runs the background work on the calling thread, and idling the main looper
 * then delivers the callbacks to Recorder, so each run() returns with them in place. The server
 * sends a 50,000-byte body starting at the offset in the Range header and logs every Range value,
 * letting tests see where a download resumed.
 */
package com.mivaria.operate.support.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.dns.DnsService;
import com.mivaria.operate.support.network.NetworkContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * TaskDownload against a loopback server that honours "Range: bytes=N-".
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDownloadTest {

    /**
     * Executes the task inline, so executeOnExecutor returns only after the background work is
     * done.
     */
    static final Executor DIRECT = Runnable::run;

    HttpServer server;
    /**
     * Filled in setUp with i*31 truncated to a byte, so the content varies and changing a single
     * byte changes its MD5.
     */
    byte[] body = new byte[50_000];
    final List<String> ranges = new ArrayList<>();
    String url;
    File file;

    @Before
    public void setUp() throws Exception {
        AlContext.appContext = RuntimeEnvironment.getApplication();
        NetworkContext.dns = new DnsService();
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips every non-digit, so bytes=20000- gives 20000; a request without Range starts
            // at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // An offset at or past the end gets 416 and no body.
            if (from >= body.length) {
                ex.sendResponseHeaders(416, -1);
            } else {
                // Sends 206 for a range request and 200 otherwise, with the remaining byte count
                // as the length.
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body, from, body.length - from);
                }
            }
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.apk";
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.apk.tmp");
        // Deletes any leftover partial file, so each test starts with no file unless it writes
        // one.
        file.delete();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static class Recorder extends AlProgress<Void> {
        boolean started;
        long[] last;
        AlResult<Void> result;

        @Override public void onStart() { started = true; }
        /**
         * Keeps only the latest progress array.
         */
        @Override public void onProgress(long... state) { last = state; }
        @Override public void onFinished(AlResult<Void> r) { result = r; }
    }

    Recorder run(String... extra) {
        Recorder rec = new Recorder();
        // The parameters are the URL, the target path, then any extras, such as the expected MD5.
        String[] params = new String[2 + extra.length];
        params[0] = url;
        params[1] = file.getPath();
        System.arraycopy(extra, 0, params, 2, extra.length);
        new TaskDownload(rec).executeOnExecutor(DIRECT, params);
        // Delivers the callbacks that were posted to the main looper.
        ShadowLooper.idleMainLooper();
        return rec;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Uppercase hex, two digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    @Test
    public void downloadsTheWholeFileAndChecksItsMd5() throws Exception {
        Recorder rec = run(md5(body));
        assertEquals(true, rec.started);
        assertEquals(TaskDownload.SUCCESS, rec.result.code());
        // The last progress report is 50,000 and 50,000.
        assertArrayEquals(new long[]{body.length, body.length}, rec.last);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // Once finished, the path is no longer reported as running.
        assertFalse(TaskDownload.isRunning(file.getPath()));
    }

    @Test
    public void resumesAfterTheBytesOnDiskAndReportsACompleteFile() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 20,000-byte prefix on disk makes the download ask for the rest, starting at byte
            // 20000.
            out.write(body, 0, 20_000);
        }
        Recorder rec = run();
        assertEquals("bytes=20000-", ranges.get(0));
        assertEquals(TaskDownload.SUCCESS, rec.result.code());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // Nothing left to fetch: the server answers 416 and the file counts as done.
        assertEquals(TaskDownload.ALREADY_COMPLETE, run().result.code());
    }

    @Test
    public void wrongMd5DeletesTheFile() throws Exception {
        byte[] other = Arrays.copyOf(body, body.length);
        other[0]++;
        // The expected MD5 is that of a body differing in its first byte, so the download finishes
        // but fails the check.
        Recorder rec = run(md5(other));
        assertEquals(TaskDownload.MD5_MISMATCH, rec.result.code());
        assertFalse(rec.result.success());
        assertFalse(file.exists());
    }
}
