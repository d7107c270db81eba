/*
 * Uploads crash files from a directory and deletes each file the server accepts. doInBackground
 * takes the directory and the URL, lists the .crash files, and POSTs each file's bytes over HTTPS.
 * Each success is published as progress, so deletion happens in onProgressUpdate on the main
 * thread. Files that fail stay on disk for the next run.
 */
package com.mivaria.operate.support.crash;

import android.os.AsyncTask;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 异常日志上传任务
 */

class CrashUploadTask extends AsyncTask<String, File, Void> {

    /**
     * Copy buffer for streaming a file into the request body.
     */
    public static final int BUFFER_SIZE = 16 * 1024; // 16kb

    public CrashUploadTask() {
    }

    @Override
    public Void doInBackground(String... params) {
        // listFiles can return null, for example on an I/O error; a directory that does not exist
        // returns an empty array instead.
        final File[] files = listCrashFiles(params[0]);
        if (files != null) {
            for (final File each : files) {
                if (uploadFile(params[1], each)) {
                    // Deletion is deferred to onProgressUpdate rather than done here on the worker
                    // thread.
                    publishProgress(each);
                }
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(File... values) { // delete file when upload success
        final File file = values[0];
        // A failed delete is only logged, and that file will be uploaded again on a later run.
        final boolean deleted = file.delete();
        AlLog.v("Delete exception record file %s %s", file.getAbsoluteFile(), deleted ? "success" : "failed");
    }

    public final File[] listCrashFiles(String dirPath) {
        final File parent = new File(dirPath);
        if (!parent.exists()) {
            AlLog.v("Parent of exception files not exists: %s", dirPath);
            return new File[0];
        }

        return parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(CrashInterceptor.CRASH_SUFFIX);
            }
        });
    }

    public final boolean uploadFile(String uploadUrl, File file) {

        OutputStream out = null;
        InputStream dis = null;
        HttpURLConnection connection = null;

        try {
            connection = openConnection(uploadUrl);
            // The body is the file exactly as CrashInterceptor wrote it, copied without any
            // encoding.
            out = connection.getOutputStream(); // get stream

            // read file
            dis = new DataInputStream(new FileInputStream(file));

            byte[] bytes = new byte[BUFFER_SIZE];
            int len;
            while ((len = dis.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }

            // Reading the response makes the request complete. An HTTP error status makes this
            // call throw IOException, which leads to false.
            connection.getInputStream();

            // Only 200 counts as success; for example, 201 or 204 leaves the file on disk for a
            // retry.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            AlLog.v("Upload exception failed: %s, %s", uploadUrl, e.getMessage());
            return false;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                AlLog.e("Close stream failed: %s, %s", uploadUrl, e.getMessage());
            }
        }
    }

    public final HttpsURLConnection openConnection(String uploadUrl) throws IOException {
        final URL url = new URL(uploadUrl);

        // The cast requires an https URL; with an http URL it would throw ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) NetworkContext.dnsService().openResolvedConnection(url);

        // Connect and read timeouts are 45 seconds each, given in milliseconds.
        connection.setConnectTimeout(45000);
        connection.setReadTimeout(45000);

        connection.setRequestProperty("Charset", "UTF-8");
        connection.setUseCaches(false);

        // doOutput must be set before uploadFile calls getOutputStream, which also makes the
        // request a POST.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST"); // method
        connection.setRequestProperty("Content-Type", "text/html");
        connection.setRequestProperty("Cache-Control", "no-cache");

        return connection;
    }
}
