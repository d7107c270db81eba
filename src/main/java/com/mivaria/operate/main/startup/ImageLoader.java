/*
 * Downloads startup images over HTTP and keeps them either as decoded bitmaps in an in-memory
 * cache keyed by their URL, or as raw bytes written to a file path. Both download paths report
 * only success or failure through an AlListener<Void>, not the data itself; callers read PNG
 * bitmaps back with getBitmap using the same URL. The failure branches report BAD, and the
 * listener may be null.
 */
package com.mivaria.operate.main.startup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class ImageLoader {
    /**
     * Byte limit of 4 MiB for a decoded bitmap, matching the literal used in downloadBitmap.
     */
    public static final int maxBitmapBytes = 4 * 1024 * 1024;
    public final NetworkImageLoader.MemoryCache memoryCache = new NetworkImageLoader.MemoryCache();

    public static NetworkImageLoader.MemoryCache getMemoryCache(ImageLoader imageLoader) {
        return imageLoader.memoryCache;
    }

    public static void saveBytes(ImageLoader imageLoader, String filePath, byte[] data, AlListener<Void> listener) {
        imageLoader.writeFile(filePath, data, listener);
    }

    /**
     * Decodes the whole response body; a missing body or undecodable bytes report BAD and cache
     * nothing.
     */
    public void downloadBitmap(String url, AlListener<Void> listener) {
        Request.get().api(url).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.data() != null) {
                    byte[] data = result.data().data();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, new BitmapFactory.Options());
                    if (bitmap == null) {
                        if (listener != null) {
                            listener.onFinished(AlResult.BAD);
                        }
                        return;
                    }
                    // Decoded size is bytes per row times rows; above 4 MiB both axes are scaled
                    // by 4 MiB divided by that size, formatted to three decimals with US symbols
                    // so the decimal point parses. Example: a 2048x1024 image at 4 bytes per pixel
                    // is 8,388,608 bytes, gives scale 0.5 and becomes 1024x512.
                    int size = bitmap.getRowBytes() * bitmap.getHeight();
                    if (size > 4 * 1024 * 1024) {
                        DecimalFormat decimalFormat = new DecimalFormat("##0.000", DecimalFormatSymbols.getInstance(Locale.US));
                        float scale = Float.parseFloat(decimalFormat.format(4.0f * 1024 * 1024 / size));
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    // The cache key is the original URL, which is what StartupDialog passes to
                    // getBitmap for PNG items.
                    getMemoryCache(ImageLoader.this).putBitmap(url, bitmap);
                    if (listener != null) {
                        listener.onFinished(AlResult.OK);
                    }
                } else {
                    if (listener != null) {
                        listener.onFinished(AlResult.BAD);
                    }
                }
            }
        });
    }


    public Bitmap getBitmap(String url) {
        return memoryCache.get(url);
    }

    /**
     * Downloads raw bytes without decoding and leaves the write and the listener call to
     * writeFile.
     */
    public void downloadFile(final String filePath, String url, final AlListener<Void> listener) {
        Request.get().api(url).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.data() != null) {
                    saveBytes(ImageLoader.this, filePath, result.data().data(), listener);
                } else if (listener != null) {
                    listener.onFinished(AlResult.BAD);
                }
            }
        });
    }

    /**
     * Writes only when SdkFileIO.touchIfNeed returns true, replacing any existing content; an
     * exception during the write is printed and reported as BAD.
     */
    public final void writeFile(String filePath, byte[] data, AlListener<Void> listener) {
        File file = new File(filePath);
        if (SdkFileIO.touchIfNeed(file)) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(data, 0, data.length);
                fileOutputStream.flush();
                fileOutputStream.close();
                if (listener != null) {
                    listener.onFinished(AlResult.OK);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFinished(AlResult.BAD);
                }
            }
        } else {
            if (listener != null) {
                listener.onFinished(AlResult.BAD);
            }
        }
    }
}
