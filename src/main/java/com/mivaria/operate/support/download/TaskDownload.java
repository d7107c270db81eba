/*
 * Runs one resumable HTTP download on an AsyncTask worker thread. doInBackground asks for the
 * bytes after those the file already holds, writes the response at the matching offset, throttles
 * progress reports and, when the stream ends, checks the md5 through verify. The static running
 * set holds the path while the task works: it is added in doInBackground and removed in
 * onPostExecute or onCancelled, so isRunning lets callers see a download in progress. The
 * connection comes from the SDK's DnsService, so enabled hosts go to their resolved address.
 */
package com.mivaria.operate.support.download;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlProgress;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL into a file, resuming after the bytes the file already holds.
 * Params: url, file path and an optional md5 (hex) that the finished file must match.
 * The progress gets onStart, then onProgress(downloaded bytes, total bytes), then one result:
 * 0 done, -1 the file was already complete, 1 network or HTTP error, 2 md5 mismatch (the file is
 * deleted), 3 file error, 5 cancelled.
 */
public class TaskDownload extends AsyncTask<String, Long, AlResult<Void>> {

    public static final int SUCCESS = 0;
    public static final int ALREADY_COMPLETE = -1;
    public static final int NETWORK_ERROR = 1;
    public static final int MD5_MISMATCH = 2;
    public static final int IO_ERROR = 3;
    public static final int CANCELED = 5;

    static final int CONNECT_TIMEOUT = 15 * 1000;
    static final int READ_TIMEOUT = 30 * 1000;
    static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Paths of downloads in progress across all tasks; synchronized because tasks add from worker
     * threads and remove on the main thread.
     */
    static final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

    public final AlProgress<Void> progress;
    public String path;

    public TaskDownload(AlProgress<Void> progress) {
        this.progress = progress;
    }

    /**
     * Whether a TaskDownload is writing the file at path now.
     */
    public static boolean isRunning(String path) {
        return path != null && running.contains(path);
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    public AlResult<Void> doInBackground(String... params) {
        String url = params[0];
        path = params[1];
        String md5 = params.length > 2 ? params[2] : null;
        running.add(path);
        File file = new File(path);
        // A missing file has length 0, so the download then starts from the beginning without a
        // Range header.
        long existing = file.length();
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            conn = (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(new URL(url));
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Asks for an uncompressed body so the Range offset, Content-Length and the bytes
            // written all count the same bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            // 416 for a non-empty file means the range starts at or past the end: the file is
            // treated as complete and only its md5 is checked.
            if (code == 416 && existing > 0) {
                // Nothing left after the bytes we have.
                return verify(file, md5, ALREADY_COMPLETE, "already downloaded");
            }
            long offset;
            if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                offset = existing;
            } else if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else {
                return new AlResult<>(NETWORK_ERROR, false, "HTTP " + code);
            }
            long length = conn.getContentLength();
            // Content-Length counts only the bytes sent: with 1000 bytes on disk and a 206 of
            // length 500, total is 1500; it is -1 when the length is unknown.
            long total = length < 0 ? -1 : offset + length;
            out = new RandomAccessFile(file, "rw");
            // Cuts the file to the offset so a restart after a 200 leaves no stale bytes past the
            // new data.
            out.setLength(offset);
            out.seek(offset);
            in = conn.getInputStream();
            byte[] buf = new byte[8192];
            long done = offset;
            long reportedAt = 0;
            publishProgress(done, total);
            int n;
            while ((n = in.read(buf)) != -1) {
                // Checked once per chunk; the partial file stays on disk for a later resume.
                if (isCancelled()) {
                    return new AlResult<>(CANCELED, false, "canceled");
                }
                try {
                    out.write(buf, 0, n);
                } catch (IOException e) {
                    AlLog.e(e, "[Download] write %s failed", path);
                    return new AlResult<>(IO_ERROR, false, Res.getString(Res.string("thee_download_error_io")));
                }
                done += n;
                long now = SystemClock.uptimeMillis();
                if (now - reportedAt >= PROGRESS_INTERVAL_MS) {
                    reportedAt = now;
                    publishProgress(done, total);
                }
            }
            // The stream ended before the announced length; the bytes written stay on disk so the
            // next run resumes after them.
            if (total >= 0 && done < total) {
                return new AlResult<>(NETWORK_ERROR, false, Res.getString(Res.string("thee_network_error_network")));
            }
            publishProgress(done, total < 0 ? done : total);
            // Closed before verify so the md5 covers every byte written; setting it to null keeps
            // finally from closing it twice.
            out.close();
            out = null;
            return verify(file, md5, SUCCESS, "success");
        } catch (IOException e) {
            AlLog.e(e, "[Download] %s failed", url);
            return new AlResult<>(NETWORK_ERROR, false, Res.getString(Res.string("thee_network_error_network")));
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Without an md5 the given code passes through; on a mismatch the file is deleted so a later
     * run downloads it afresh instead of resuming.
     */
    static AlResult<Void> verify(File file, String md5, int code, String message) {
        if (TextUtils.isEmpty(md5)) {
            return new AlResult<>(code, true, message);
        }
        String actual = md5Of(file);
        if (md5.equalsIgnoreCase(actual)) {
            return new AlResult<>(code, true, message);
        }
        AlLog.w("[Download] md5 of %s is %s, expected %s", file, actual, md5);
        file.delete();
        return new AlResult<>(MD5_MISMATCH, false, "md5 mismatch");
    }

    static String md5Of(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // null on any failure, which verify treats as a mismatch.
            return null;
        } finally {
            close(in);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        progress.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        running.remove(path);
        progress.onFinished(result);
    }

    @Override
    protected void onCancelled(AlResult<Void> result) {
        running.remove(path);
        // The task can be cancelled mid-download, so the background result may carry any code;
        // anything but CANCELED is replaced.
        progress.onFinished(result != null && result.code() == CANCELED ? result
                : new AlResult<Void>(CANCELED, false, "canceled"));
    }

    static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
