/*
 * Turns picked image URIs into a JSON array string for the web page. For each URI, loadMedia
 * copies the content into a "stash" folder under the main directory, checks the copy's size, and
 * adds a heavily compressed JPEG as base64. buildChosenJson applies the count limit, leaves out
 * items that are too large, and shows a toast about the count or the size.
 */
package com.mivaria.operate.component.web;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaHandler {

    /**
     * Hard cap on items sent, whatever the caller asks for.
     */
    public static final int MAX_MEDIA_COUNT = 9;

    public static class MediaRet {
        /**
         * 10 * 1024 * 1024 = 10485760 bytes; only a size strictly above this counts as too large.
         */
        public static final long MAX_SIZE_BYTES = 10 * 1024 * 1024;

        public String filePath;
        public boolean tooLarge;
        /**
         * Starts empty, so a failed compression still yields the bare data-URL prefix in toJson.
         */
        public String base64Data = "";
        public String errorMessage;
        public String mimeType;

        private MediaRet() {
        }

        public void checkSize(long dataSize) {
            tooLarge = dataSize > MAX_SIZE_BYTES;
        }

        public JSONObject toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("filePath", filePath);
                jsonObject.put("mimeType", mimeType);
                // The prefix is always image/jpg because compressToBase64 always encodes JPEG,
                // whatever the source mimeType is.
                jsonObject.put("fileData", "data:image/jpg;base64," + base64Data);
                if (!TextUtils.isEmpty(errorMessage)) {
                    jsonObject.put("error", errorMessage);
                }
                return jsonObject;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // On a JSON error the item becomes an empty object, not a missing one.
            return new JSONObject();
        }
    }


    public static String buildChosenJson(Intent data, int maxNum) {
        int count;

        JSONArray jsonArray = new JSONArray();
        Context context = AlContext.appContext();
        ContentResolver contentResolver = context.getContentResolver();

        // Example: maxNum 20 gives realMax 9, and maxNum 3 gives 3.
        int realMax = Math.min(maxNum, MAX_MEDIA_COUNT);
        // setFlags replaces any flags on the result intent with the read-URI grant.
        data.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (data.getClipData() != null) {//multi chosen
            int total = (count = data.getClipData().getItemCount());

            boolean oversize = false;

            int realNumSent = 0;
            // Stops once realMax items are sent; too-large items are skipped and do not count.
            // Example: 12 picked with realMax 9 sends the first 9 that fit and shows the count
            // toast.
            for (int i = 0; i < count && realNumSent < realMax; i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                MediaRet ret = loadMedia(contentResolver, uri);
                if (ret.tooLarge) {
                    oversize = true;
                } else {
                    JSONObject jsonObject = ret.toJson();
                    jsonArray.put(jsonObject);
                    ++realNumSent;
                }
            }

            AlLog.v("after media chosen, chosen count: %s, sent:%s, maxNum:%s(%s)", total, realNumSent, realMax, maxNum);
            // The count toast takes priority, so a size problem is not reported when too many
            // items were picked.
            if (realNumSent > realMax || total > realMax) {
                ActivityExt.toast(Res.getString(Res.string("thee_ope_im_selected_num_exceed"), realMax));
            } else if (oversize) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
            }
        } else if (data.getData() != null) { //single chosen
            MediaRet ret = loadMedia(contentResolver, data.getData());
            if (ret.tooLarge) {
                ActivityExt.toast(Res.string("thee_ope_im_selected_size_over_10M"));
            } else {
                JSONObject jsonObject = ret.toJson();
                jsonArray.put(jsonObject);
            }
        }

        return jsonArray.toString();
    }

    public static MediaRet loadMedia(ContentResolver contentResolver, Uri uri) {

        MediaRet mediaRet = new MediaRet();

        try {
            String mimeType = contentResolver.getType(uri);
            AlLog.v("[FAB-FILE] %s, %s", uri, mimeType);

            String fileName = uri.getLastPathSegment();
            // Example: "photos/cat" with image/png becomes "cat.png".
            fileName = resolveFileName(fileName, mimeType);

            InputStream inputStream = contentResolver.openInputStream(uri);
            // The input stream is closed here, after the copy; saveStreamToStash does not close
            // it.
            String path = saveStreamToStash(inputStream, fileName);
            Misc.close(inputStream);
            // A failed copy returns with only the error message set, no file path and tooLarge
            // false, so the caller still sends it.
            if (TextUtils.isEmpty(path)) {
                String message = AlContext.appContext().getString(Res.string("thee_ope_im_dump_image_error"), uri.toString());
                mediaRet.errorMessage = message;
                return mediaRet;
            }

            mediaRet.filePath = path;
            File file = new File(path);
            long size = file.length();
            // The size comes from the saved copy, not from the content provider.
            mediaRet.checkSize(size);
            mediaRet.mimeType = mimeType;

            // Compression still runs when the file is too large; buildChosenJson then drops such
            // items.
            String base64Data = compressToBase64(contentResolver, uri);
            if (base64Data != null) {
                mediaRet.base64Data = base64Data;
            } else {
                String message = AlContext.appContext().getString(Res.string("thee_ope_im_compress_image_error"));
                mediaRet.errorMessage = message;
            }

        } catch (IOException e) {
            e.printStackTrace();
            String message = e.getMessage();
            mediaRet.errorMessage = message;
        }
        return mediaRet;
    }

    public static String resolveFileName(String fileName, String mimeType) {
        if (fileName != null) {
            int pos = fileName.lastIndexOf("/");
            if (pos != -1) {
                fileName = fileName.substring(pos + 1);
            }
        } else {
            // With no path segment, the current time in milliseconds becomes the name.
            fileName = String.valueOf(System.currentTimeMillis());
        }

        if (mimeType != null) {
            //resolve extension
            if (mimeType.contains("image/gif")) {
                if (!fileName.endsWith(".gif")) {
                    fileName += ".gif";
                }
            } else if (mimeType.contains("image/png")) {
                if (!fileName.endsWith(".png")) {
                    fileName += ".png";
                }
            } else if (mimeType.contains("image/jpg")) {
                if (!fileName.endsWith(".jpg")) {
                    fileName += ".jpg";
                }
            }
        }

        return fileName;
    }

    public static String compressToBase64(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        Misc.close(inputStream);
        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // JPEG quality 5 of 100 keeps the string small; NO_WRAP leaves out line breaks so the
            // data URL stays one line.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 5, outputStream);
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        }
        return null;
    }

    public static String saveStreamToStash(InputStream inputStream, String fileName) {
        File mainDir = AlContext.options().mainDir();
        File stashDir = new File(mainDir, "stash");
        if (!SdkFileIO.mkdirsIfNeed(stashDir)) {
            return null;
        }

        // A file with the same name in the stash is overwritten.
        File file = new File(stashDir, fileName);

        FileOutputStream outputStream = null;
        try {

            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[65536];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // Returns null if the folder cannot be made or the copy fails; the output stream is
            // closed in every case.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Misc.close(outputStream);
        }

        return null;
    }

}
