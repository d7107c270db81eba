package com.mivaria.operate.dll.WebClient;

import android.content.Context;
import android.webkit.WebResourceRequest;

import com.mivaria.operate.initialize.ServerApiEnv;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpTool {
    /**
     * Replays a WebView request with its method and headers, then passes the body through the
     * callback. Any status other than 200 returns null.
     */
    public static InputStream doHttp(WebResourceRequest request, OnSetStr callback) throws Exception {
        URL url = new URL(request.getUrl().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        for (String key : request.getRequestHeaders().keySet()) {
            connection.setRequestProperty(key, request.getRequestHeaders().get(key));
        }
        connection.connect();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        return setInputStream(connection.getInputStream(), callback);
    }

    /**
     * Returns the response text with line breaks removed, or null on any failure. These 5 s
     * connect and read timeouts exceed preHook's 3 s wait.
     */
    public static String doPostRequest(Context context, String url, String body) {
        try {
            AlLog.d("[GT] doPostRequest url = " + url);
            NetworkContext.trustHttpsHost();
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            // The length counts chars, so callers must pass an ASCII body like the one preHook
            // builds.
            connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
            Map<String, String> headers = ServerApiEnv.getHeaders(context);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            String userAgent = ServerApiEnv.getUserAgent(context).toString();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body.getBytes());
            outputStream.flush();
            outputStream.close();
            InputStream inputStream;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }
            bufferedReader.close();
            connection.disconnect();
            return response.toString();
        } catch (Exception e) {
            AlLog.d("[GT] doPostRequest error = " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the stream to its end and returns the bytes, or null on failure. The stream is closed
     * on every path.
     */
    public static byte[] getInputStream(InputStream inputStream) {
        try {
            byte[] buffer = new byte[8192];
            int len;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Buffers the whole body as UTF-8, lets the callback rewrite it, and re-encodes it. A callback
     * returning null makes this return null.
     */
    public static InputStream setInputStream(InputStream inputStream, OnSetStr callback) {
        try {
            NetworkContext.trustHttpsHost();
            byte[] buffer = new byte[8192];
            int len;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
            String body = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            body = callback.onSetStr(body);
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
