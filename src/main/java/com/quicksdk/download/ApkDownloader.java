/*
 * Downloads a file over HTTP on a background thread into a per-product directory and reports
 * progress through Handler messages. The message codes are 2 when the size is known, 3 after each
 * read, 4 on an exception (with its message as obj), 5 at end of stream and 6 after a cancel.
 * Bytes go to a timestamp-named .apk file, which is renamed to the requested name only once the
 * stream ends. cancel sets a flag that the loop checks between chunks, and the whole-megabyte
 * progress fields are read through the getters.
 */
package com.quicksdk.download;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.quicksdk.ex.ExUtils;
import com.quicksdk.utility.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloader {
	private Activity activity;
	private Handler handler;
	private boolean downloading;
	private boolean cancelled;

	public String apkFileName;
	private String saveDir;

	private int totalSizeMb = 0;
	private int downloadedMb = 0;

	private static final String TAG = "BaseLib U";

	public ApkDownloader(Activity activity, Handler handler) {
		this.downloading = false;
		this.cancelled = false;

		this.apkFileName = "";
		this.saveDir = "";

		this.activity = activity;
		this.handler = handler;
		// prepareSaveDir reads activity for its cache-dir fallback, so this call must come after
		// the field assignments.
		saveDir = prepareSaveDir();
	}

	public final void startDownload(final String downloadUrl,
			final String apkName) {
		// downloading is set only inside the new thread, so it blocks a second start once the
		// first thread has begun running.
		if (downloading)
			return;
		new Thread() {
			public final void run() {
				try {
					downloading = true;
					URL url = new URL(downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Asks the server not to compress the body, so the content length refers to
					// the bytes the loop reads.
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();
					int length = conn.getContentLength();

					// Integer division truncates: 5,767,168 bytes gives 5, and anything under 1
					// MiB gives 0.
					totalSizeMb = length / 1024 / 1024;
					handler.sendMessage(handler.obtainMessage(2));

					InputStream is = conn.getInputStream();
					apkFileName = new StringBuilder(String.valueOf(System
							.currentTimeMillis())).append(".apk").toString();
					File file = new File(saveDir, apkFileName);
					// This is resolved before the output stream opens, so a rejected name fails
					// through the catch block.
					File target = resolveInSaveDir(apkName);
					FileOutputStream fos = new FileOutputStream(file);

					int count = 0;
					byte[] buf = new byte[512];
					for (;;) {
						int numread = is.read(buf);
						count += numread;
						downloadedMb = count / 1024 / 1024;
						handler.sendMessage(handler.obtainMessage(3));

						if (numread <= 0) {
							file.renameTo(target);
							handler.sendEmptyMessage(5);
							break;
						}
						fos.write(buf, 0, numread);

						// A cancel is noticed only after the current 512-byte chunk has been
						// written.
						if (cancelled)
							break;
					}
					if (cancelled) {
						deleteApkFile();
						// Clearing the flag keeps the next download from stopping at its first
						// chunk.
						cancelled = false;
						handler.sendEmptyMessage(6);
					}
					fos.close();
					is.close();
				} catch (Exception ex) {
					Log.e(ApkDownloader.TAG, "beginDownload ex");
					ExUtils.printThrowableInfo(ex);
					handler.sendMessage(handler.obtainMessage(4,
							ex.getMessage()));
					deleteApkFile();
				} finally {
					Log.d(ApkDownloader.TAG, "download finish");
					// Runs on every exit path, so a later startDownload is accepted.
					downloading = false;
				}
			}
		}
				.start();
	}

	public final void cancel() {
		cancelled = true;
	}

	public final int getDownloadedMb() {
		return downloadedMb;
	}

	public final int getTotalSizeMb() {
		return totalSizeMb;
	}

	private File resolveInSaveDir(String name) throws IOException {
		File base = new File(saveDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Canonical paths collapse "..", and the trailing separator blocks sibling prefixes. With
		// base /d/p1, "../p1x/a.apk" resolves to /d/p1x/a.apk, which starts with "/d/p1" but not
		// "/d/p1/", so it is rejected; an empty name resolves to base and is rejected too.
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid apk name: " + name);
		}
		return target;
	}

	private void deleteApkFile() {
		File file = new File(saveDir, apkFileName);
		if (file.exists())
			file.delete();
	}

	public final String prepareSaveDir() {
		AppConfig appConfig = AppConfig.getInstance();
		String productCode = appConfig.getProductCode();
		String path = "/gameApk/" + productCode;
		// If external storage is not mounted, files go under the activity's cache directory
		// instead.
		if (Environment.getExternalStorageState().equals("mounted")) {
			path = Environment.getExternalStorageDirectory() + path;
		} else {
			path = this.activity.getCacheDir() + path;
		}

		File directory = new File(path);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		Log.e("quicksdk", "path:" + path);

		return path;
	}
}
