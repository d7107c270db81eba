package com.mivaria.operate.support;

import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.json.JSONObject;

/**
 * Miscellaneous helpers, nothing to do with context;
 * Pls check {@link #getBytesFromStream(InputStream)},
 * {@link #mockJSON(String, JSONObject)},
 * {@link #close(Closeable)},
 * {@link #toString(Intent)},
 * {@link #toString(Bundle)},
 * {@link #toString(Throwable)}
 *
 * <pre>
 * {@link #getBytesFromStream(InputStream)}
 * {@link #mockJSON(String, JSONObject)}
 * {@link #close(Closeable)}
 * {@link #toString(Intent)}
 * {@link #toString(Bundle)}
 * {@link #toString(Throwable)}
 * </pre>
 *
 */
public final class Misc {


    public static final int BUFFER_SIZE = 16384;


    /**
     * Close the {@link Closeable} stream, ignore any exceptions; This helper's useful when we
     * don't want to check any exceptions thrown when {@link Closeable#close()} being invoked
     *
     * @param c {@link Closeable} to close
     */
    public static void close(Closeable c) {

        if (null == c) return;

        try {
            // Throwable is caught, so Errors thrown from close() are swallowed too.
            c.close();
        } catch (Throwable ignored) {
            // ignore if existing any exceptions
        }
    }


    /**
     * Read byte array from input stream
     */
    public static byte[] getBytesFromStream(InputStream inputStream) throws IOException {

        // The input stream is not closed here; the caller keeps ownership. It reads until read()
        // returns -1, in chunks of up to BUFFER_SIZE (16384) bytes; an empty stream gives an empty
        // array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[BUFFER_SIZE];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }

        byte[] result = out.toByteArray();
        out.close();

        return result;
    }


    /**
     * Mock a {@link JSONObject} from JSON text, we do not throw any exceptions
     * when bad format of the JSON text, just return the given default value
     *
     * @param content the content of JSON text
     * @return a mock-ed {@link JSONObject} instance
     */
    public static JSONObject mockJSON(String content, JSONObject defaultVal) {

        JSONObject jsonObject;
        try {
            // Any failure, including text that is valid JSON but not an object such as "[1]",
            // returns defaultVal, which may itself be null.
            jsonObject = new JSONObject(content);
        } catch (Exception ignored) {
            // ignore the exceptions
            jsonObject = defaultVal;
        }

        return jsonObject;
    }


    /**
     * To String for {@link android.content.Intent}
     *
     * @param intent Intent to print
     */
    public static String toString(Intent intent) {
        // intent must not be null; an intent without extras prints extra=[{}].
        return String.format("action=[%s], extra=[%s]", intent.getAction(), toString(intent.getExtras()));
    }

    /**
     * To String for {@link Bundle}
     *
     * @param bundle Bundle to print
     */
    public static String toString(Bundle bundle) {

        if (null != bundle) {

            StringBuilder stringBuilder = new  StringBuilder();
            stringBuilder.append("{");

            boolean first = true;
            for (String key : bundle.keySet()) {

                if (!first) {
                    // A separator comes before every entry except the first, e.g. "{a=1, b=2}".
                    stringBuilder.append(String.format(", %s=%s", key, bundle.get(key)));
                } else {
                    stringBuilder.append(String.format("%s=%s", key, bundle.get(key)));
                    first = false;
                }
            }
            stringBuilder.append("}");

            return stringBuilder.toString();
        }

        // A null bundle and an empty bundle both print "{}".
        return "{}";
    }

    /**
     * The toString Helper for {@link Throwable}, we print the stack trace to the string, and
     * return as content of string.
     *
     * @param caution The throwable
     */
    public static String toString(Throwable caution) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            PrintStream printStream = new PrintStream(bos);
            caution.printStackTrace(printStream);
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                AlLog.e("Close stream failed: %s", e.getMessage());
            }
        }

        // When nothing was written the message is returned, and it may be null.
        return 0 != bos.size() ? bos.toString() : caution.getMessage();
    }


}
