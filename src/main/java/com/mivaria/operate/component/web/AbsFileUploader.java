/*
 * Uploads one local file as a multipart/form-data POST and hands a JSON-shaped result string to a
 * listener. A subclass supplies the target through the public url field and adds its own headers
 * in configureConnection. run first rejects an empty url, then replaces url with the recovery
 * service's lookup result, then calls doUpload and posts the outcome to the main looper. doUpload
 * streams the file between boundary lines, reads the reply, and deletes the local file when the
 * server's code is 0. The non-200, JSON and I/O failure paths are turned into a string of the form
 * {"code":...,"message":...}, so the listener parses one format for both success and failure.
 */
package com.mivaria.operate.component.web;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsFileUploader {
    /**
     * Receives the upload outcome: success is true only when result parses as JSON whose integer
     * code is 0. The empty-url case calls it directly on the task's own thread; every other
     * outcome reaches it through the main looper.
     */
    public interface Listener {
        void onResult(boolean success, String result);
    }

    /**
     * One upload of one file. url stays mutable because subclasses set it and run overwrites it
     * with the looked-up address before uploading.
     */
    public static abstract class AbsUploadTask implements Runnable {
        public String url;
        public final String filePath;
        public final Listener listener;

        public AbsUploadTask(String filePath, Listener listener) {
            this.filePath = filePath;
            this.listener = listener;
        }

        /**
         * Called after the POST method is set and before the file and multipart headers are added.
         * A subclass can add headers such as credentials here; any header it sets with one of the
         * later names is replaced by the later setRequestProperty.
         */
        public abstract void configureConnection(HttpURLConnection conn);

        /**
         * Reads url at call time, so once run has rewritten it, the looked-up address is the one
         * reported.
         */
        public final void reportIoException() {
            NetworkContext.recovery().reportIOException(url);
        }

        /**
         * Blocking network call, so it must not run on the main thread. It returns the raw server
         * body on HTTP 200 and a synthetic JSON string otherwise.
         */
        public String doUpload() {
            File sourceFile = new File(filePath);
            String fileName = sourceFile.getName();
            AlLog.v("[FAB] upload file: %s", sourceFile.getAbsolutePath());

            HttpURLConnection conn = null;
            DataOutputStream dos = null;

            String lineEnd = LINE_END, twoHyphens = TWO_HYPHENS;
            // The timestamp makes the boundary unlikely to occur inside the file bytes. The same
            // string must appear in the Content-Type header, the opening line and the closing
            // line.
            String boundary = "*****" + System.currentTimeMillis() + "*****";
            int maxBufferSize = BUFFER_SIZE;

            try {
                URL targetUrl = new URL(url);
                // The connection comes from the DNS service's resolved-connection helper, and the
                // cast relies on it returning an HTTP connection.
                HttpURLConnection targetConn = (HttpURLConnection)
                        NetworkContext.dnsService().openResolvedConnection(targetUrl);
                // Assigned to conn immediately so the finally block can disconnect it even if a
                // later step throws.
                conn = targetConn;
                targetConn.setDoInput(true);
                targetConn.setDoOutput(true);
                targetConn.setUseCaches(false);
                targetConn.setRequestMethod("POST");

                configureConnection(targetConn);

                targetConn.setRequestProperty("file", fileName);
                targetConn.setRequestProperty("Connection", "Keep-Alive");
                targetConn.setRequestProperty("ENCTYPE", "multipart/form-data");
                targetConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                /*
                 * Grab the output stream and write the file we use for
                 * sending the file
                 */
                DataOutputStream outputStream = new DataOutputStream(targetConn.getOutputStream());
                dos = outputStream;
                // Opening part header: --boundary, CRLF, the Content-Disposition line, then a
                // blank line. The file bytes follow directly, with no per-part Content-Type.
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"" + "; filename=\""
                        + fileName + "\"" + lineEnd + lineEnd);

                /*
                 * Create a buffer of BUFFER_SIZE
                 */

                /*
                 * here we must do it in a loop, because there is no
                 * guarantee that a whole buffer will have been read
                 * from the file. also read 0 means end of file
                 */
                byte[] buffer = new byte[maxBufferSize];
                // A missing or unreadable file throws FileNotFoundException, which is an
                // IOException, so it ends in the 188 result.
                FileInputStream sourceFileInputStream = new FileInputStream(sourceFile);
                try {
                    int bytesRead;
                    while ((bytesRead = sourceFileInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // Closed in its own finally so a failed write to the network stream still
                    // releases the file handle.
                    sourceFileInputStream.close();
                }

                /*
                 * Write the closing boundary to the output stream
                 */
                outputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

                // Responses from the server (code and message)
                int serverResponseCode = targetConn.getResponseCode();
                // The reason phrase is used only to build the non-200 result string.
                String serverResponseMessage = targetConn.getResponseMessage();

                /*
                 * If file transfer is successful, use the returned
                 * response
                 */
                if (serverResponseCode == 200) {
                    { // Read Content
                        // Reads the whole body into memory in 512-byte reads. baos.toString()
                        // decodes the bytes with the platform default charset.
                        final InputStream is = targetConn.getInputStream();
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        final byte[] bytes = new byte[512];
                        int len;
                        while ((len = is.read(bytes)) != -1) {
                            baos.write(bytes, 0, len);
                        }
                        final String result = baos.toString();

                        // A body that is not a JSON object throws JSONException here and becomes
                        // the 185 result, so a 200 response can still reach the listener as a
                        // failure.
                        JSONObject data = new JSONObject(result);

                        int code = data.optInt("code");
                        if (code == 0) {
                            // optInt returns 0 when code is missing or not numeric, so a body
                            // without a code also leads to deletion. A failed delete is only
                            // logged.
                            boolean deleted = sourceFile.delete();
                            AlLog.v("[FAB] upload file '%s' success so delete it: %s", sourceFile.getAbsolutePath(), deleted);
                        }

                        AlLog.v("[FAB] upload file result: %s", data);
                        // The raw body is returned rather than data.toString(), so the listener
                        // sees exactly the text the server sent.
                        return result;
                    }
                } else {
                    // For example, a 500 reply gives {"code":"500",...}. run's optInt parses the
                    // string "500" as 500, so the listener gets success false.
                    NetworkContext.recovery().reportHttp(url, serverResponseCode);
                    return String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
                            serverResponseCode, serverResponseMessage);
                }
            } catch (JSONException e) {
                // A body that cannot be parsed gets code 185 and is not reported to the recovery
                // service.
                AlLog.e(e, "upload file failed for json exception: %s", e.getMessage());
                return String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
                        185, e.getMessage());
            } catch (IOException ex) {
                // Malformed URLs, connection errors and unreadable files all land here. They are
                // reported to recovery and returned with code 188.
                AlLog.e(ex, "upload file failed for io exception: %s", ex.getMessage());
                reportIoException();
                return String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
                        188, ex.getMessage());
            }
            finally {
                // Flush and close are best-effort. Their exceptions are swallowed so they cannot
                // replace the value already being returned.
                if (null != dos) {
                    try {
                        dos.flush();
                        dos.close();
                    } catch (Exception ignored) {
                    }
                }
                if (null != conn) {
                    // Close our connection
                    conn.disconnect();
                }
            }
        }

        @Override
        public void run() {
            {
                // With no url configured, the listener gets false, code 3 and a message from a
                // string resource. This call happens synchronously on the calling thread, not
                // through the main looper.
                if (TextUtils.isEmpty(url)) {
                    listener.onResult(false,
                            String.format("{\"code\":\"%s\",\"message\":\"%s\"}",
                                    3,
                                    AlContext.appContext().getString(Res.string("thee_ope_im_config_miss_upload_api"))
                            ));
                    return;
                }

                // From here on, doUpload, reportHttp and reportIoException all use the looked-up
                // address rather than the configured one.
                url = NetworkContext.recovery().lookup(url);

                final String result = doUpload();

                // Posting to the main looper runs the listener on the UI thread after doUpload has
                // finished on the worker thread.
                new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            boolean isSuccess;
                            try {
                                // Success is decided again from the string. {"code":0} gives true,
                                // {"code":"188",...} gives false, and text that is not JSON falls
                                // into the catch and gives false.
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("code");
                                isSuccess = (code == 0);
                            } catch (Exception e) {
                                isSuccess = false;
                            }
                            listener.onResult(isSuccess, result);
                        }
                    }
                );
            }
        }

        public static final String LINE_END = "\r\n";
        public static final String TWO_HYPHENS = "--";
        /**
         * 1 MiB read buffer, allocated anew on each doUpload call.
         */
        public static final int BUFFER_SIZE = 1 * 1024 * 1024;

    }
}
