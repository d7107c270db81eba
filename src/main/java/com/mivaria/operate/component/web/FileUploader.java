/*
 * Binds the generic uploader to the config model's im.uploadApi endpoint and signs each request
 * with client credentials. submit queues an UploadTask on the shared executor, and the task takes
 * its url from the config model when it is constructed. While configuring the connection, it adds
 * X-Client-Id and an X-Client-Token of the form clientId|Sign.md5(clientId + uid +
 * clientSecret)|uid.
 */
package com.mivaria.operate.component.web;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.security.Sign;

import java.net.HttpURLConnection;

public class FileUploader extends AbsFileUploader {
    public void submit(String filePath, Listener listener, String clientId, String clientSecret) {
        AlLog.v("******* prepare upload file: %s,%s, %s", clientId, "***", filePath);
        AlContext.executor().execute(new UploadTask(filePath, listener, clientId, clientSecret));
    }

    public static class UploadTask extends AbsUploadTask {
        public final String clientId;
        public final String clientSecret;

        public UploadTask(String filePath, Listener listener, String clientId, String clientSecret) {
            super(filePath, listener);
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            url = OperateProvider.getInstance().getConfigModel().im.uploadApi;
        }

        @Override
        public void configureConnection(HttpURLConnection conn) {
            // The uid is read when the connection is configured, not at submit, so a login change
            // in between is picked up.
            String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
            String clientToken = String.format("%s|%s|%s", clientId, Sign.md5(clientId + uid + clientSecret), uid);
            AlLog.v("[FAB] upload file, uid: %s, client: %s, token: %s", uid, clientId, "***");
            conn.setRequestProperty("X-Client-Id", clientId);
            conn.setRequestProperty("X-Client-Token", clientToken);
        }
    }
}
