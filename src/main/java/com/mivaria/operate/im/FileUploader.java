/*
 * Uploads a chat image in the background: upload queues an UploadTask on the shared AlContext
 * executor, and the task posts to the configured upload URL with client and user-token headers,
 * then reports back through the Listener.
 */
package com.mivaria.operate.im;

import com.mivaria.operate.component.web.AbsFileUploader;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.net.HttpURLConnection;

/**
 * 聊天图片上传的工具类.
 *
 */
/*package:*/ class FileUploader extends AbsFileUploader {

  public FileUploader() {}

  /**
   * 处理从js上传的图片信息.
   *
   * @param path     图片的绝对路径.
   * @param listener 结果监听
   */
  public void upload(String path, Listener listener) {
    AlLog.v("******* prepare upload file: %s", path);
    AlContext.executor().execute(new UploadTask(path, listener));
  }

  public static class UploadTask extends AbsUploadTask {

    public UploadTask(String fileName, Listener listener) {
      super(fileName, listener);
      // Read at construction, so a config change affects only tasks created afterwards.
      this.url = OperateProvider.getInstance().getConfigModel().upload.uploadUrl;
    }

    @Override
    public void configureConnection(HttpURLConnection conn) {
      conn.setRequestProperty("X-CLient-Id", "YOUR_CLIENT_ID");
      // The token is taken from the current login entity each time a connection is configured.
      conn.setRequestProperty("X-Client-Token", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken());
    }
  }
}
