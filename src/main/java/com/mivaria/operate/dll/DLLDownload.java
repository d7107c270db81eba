/*
 * Runnable that fetches the external implementation package to the descriptor's path, checks it
 * against the descriptor's MD5 and reports the outcome to a listener. A file already on disk with
 * a matching MD5 is accepted without any network access. Otherwise a HEAD request learns the total
 * size, and a GET with a Range header starting at the existing file length appends the remaining
 * bytes. On an MD5 mismatch or any exception the file is deleted, so the next run starts over.
 */
package com.mivaria.operate.dll;

import android.net.http.HttpResponseCache;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.network.Headers;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;

/**
 * 下载外置DLL
 */
class DLLDownload implements Runnable {

    /**
     * Result code for success; failures reported by this class use code 3.
     */
    public static final int STATUS_OK = 0;
    public final ProviderExt.DescriptorExt descriptor;
    public final AlListener<Void> listener;
    /**
     * Filled in by fetchContentLength from the HEAD response and read by run to build the Range
     * header.
     */
    public long contentLength = 0;

    public static final int CONNECT_TIMEOUT = 30_000;
    public static final int READ_TIMEOUT = 30_000;
    public static final int BUFFER_SIZE = 1024 * 16;

    public DLLDownload(ProviderExt.DescriptorExt descriptor, AlListener<Void> listener) {
        this.descriptor = descriptor;
        this.listener = listener;
    }

    public final HttpURLConnection openConnection(String url) throws IOException {
        // A millisecond timestamp query parameter makes each request URL distinct.
        URL downloadURL = new URL(url + "?timestamp=" + System.currentTimeMillis());
        HttpURLConnection conn = (HttpURLConnection) NetworkContext.dnsService().openResolvedConnection(downloadURL);
        ResponseCache cache = HttpResponseCache.getDefault();
        // Flushes the installed default HTTP response cache, if there is one; caching for this
        // connection is also turned off below.
        if (cache instanceof HttpResponseCache) ((HttpResponseCache) cache).flush();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding keeps the connection from asking for gzip, so Content-Length
        // describes the bytes actually read.
        conn.setRequestProperty("Accept-Encoding", "");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", Headers.userAgent());
        // Redirects are not followed, so a 3xx answer to the HEAD request is reported as a non-200
        // failure.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    public final boolean fetchContentLength(String url) {
        boolean ok = false;
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setRequestMethod("HEAD");
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                // A missing header makes parseLong throw, which is caught below and leaves ok
                // false.
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                ok = true;
            } else NetworkContext.recovery().reportHttp(url, responseCode);
            conn.disconnect();
        } catch (Exception e) {
            AlLog.v("[DLL] Get file content length failed: %s, %s", url, e.getMessage());
            e.printStackTrace();
        }
        return ok;
    }

    @Override
    public void run() {
        String url = descriptor.artUrl;
        AlResult<Void> result;
        String path = descriptor.getImplApkAbsPath();
        String md5 = descriptor.artMd5;
        final File file = new File(path);
        long fileLen = 0;
        if (file.exists()) {
            // A file that passes the MD5 check is reused as is. A file that fails the check is
            // kept, and its length becomes the offset the download resumes from.
            if (Sign.equalMd5(path, md5)) {
                listener.onFinished(new AlResult<Void>(STATUS_OK, true, "check downloaded apk success and apply it"));
                return;
            } else fileLen = file.length();
        } else SdkFileIO.touchIfNeed(path);

        boolean hasLen = fetchContentLength(url);
        AlLog.v("[DLL] +++++++++: %s, %s, %s, %s", file, fileLen, url, contentLength);
        if (!hasLen || contentLength == 0) {
            listener.onFinished(new AlResult<Void>(3, false, "get header of external dll failed"));
            return;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            // Resumes after the bytes already on disk; for example, with 4096 bytes saved and a
            // length of 10000, the header is bytes=4096-10000.
            conn.setRequestProperty("Range", "bytes=" + fileLen + "-" + contentLength);
            is = conn.getInputStream();
            // Opened in append mode so the downloaded range lands after the existing bytes.
            fos = new FileOutputStream(file, true);

            int read;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((read = is.read(buffer)) != -1) fos.write(buffer, 0, read);
            if (!Sign.equalMd5(path, md5)) {
                long length = file.exists() ? file.length() : 0;
                result = new AlResult<>(3, false, "check md5 of new external dll failed, " + length);
                // Closed before the delete and set to null so the finally block does not close it
                // again.
                Misc.close(fos);
                fos = null;
                AlLog.v("[DLL] Download file success, but md5 check failed, so delete it: %s, %s, %s", path, md5, file.delete());
            } else
                result = new AlResult<>(0, true, "download and check md5 of external dll success");
            listener.onFinished(result);
        } catch (Exception e) {
            AlLog.v("[DLL] Download file failed: %s, %s, rm local file %s", url, e.getMessage(), file.delete());
            e.printStackTrace();
            listener.onFinished(new AlResult<Void>(3, false, e.getMessage()));
        } finally {
            Misc.close(is);
            Misc.close(fos);
        }
    }
}
