package com.mivaria.operate.support.security;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class Sign {

    public static String md5(String text) {
        return md5(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String md5(byte[] data) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest of the file's content, or "" when it cannot be read.
     */
    public static String md5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
            return Hex.encodeHexString(digest.digest());
        } catch (Exception e) {
            AlLog.e(e, "md5 of file failed: %s", file);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * True when the file at path exists and its digest equals md5, ignoring case.
     */
    public static boolean equalMd5(String path, String md5) {
        if (path == null || md5 == null) return false;
        File file = new File(path);
        if (!file.isFile()) return false;
        return md5.equalsIgnoreCase(md5(file));
    }
}
