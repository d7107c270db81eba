package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * File helpers of the SDK: create, remove, open up permissions, read and write text.
 */
public class SdkFileIO {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String join(String parent, String child) {
        return new File(parent, child).getAbsolutePath();
    }

    /**
     * Makes the file (and its parent directories) when missing; true when it exists afterwards.
     */
    public static boolean touchIfNeed(String path) {
        return path != null && touchIfNeed(new File(path));
    }

    public static boolean touchIfNeed(File file) {
        if (file == null) return false;
        if (file.isFile()) return true;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // createNewFile returns false if the file appeared meanwhile; isFile accepts that
            // case.
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            AlLog.e(e, "create file failed: %s", file);
            return false;
        }
    }

    public static boolean mkdirsIfNeed(String path) {
        return path != null && mkdirsIfNeed(new File(path));
    }

    public static boolean mkdirsIfNeed(File dir) {
        if (dir == null) return false;
        // The second isDirectory accepts a directory made concurrently between the check and
        // mkdirs.
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    public static boolean mkdirs(String path) {
        return mkdirsIfNeed(path);
    }

    /**
     * Removes a file, or a directory with all it holds; true when nothing is left there.
     */
    public static boolean rm(String path) {
        return path != null && rm(new File(path));
    }

    public static boolean rm(File file) {
        // A missing path counts as already removed.
        if (file == null || !file.exists()) return true;
        // listFiles is null for a plain file, so only directories recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) rm(child);
        }
        // False when any child could not be removed, since a non-empty directory is not deleted.
        return file.delete();
    }

    /**
     * Lets other apps read and write the file (and enter it when it is a directory).
     */
    public static boolean chmod(String path) {
        return path != null && chmod(new File(path));
    }

    public static boolean chmod(File file) {
        if (file == null || !file.exists()) return false;
        // Uses & rather than &&, so write permission is still set when setReadable fails.
        boolean ok = file.setReadable(true, false) & file.setWritable(true, false);
        if (file.isDirectory()) ok &= file.setExecutable(true, false);
        return ok;
    }

    /**
     * A file that exists and can be read and written.
     */
    public static boolean accessible(String path) {
        return path != null && accessible(new File(path));
    }

    public static boolean accessible(File file) {
        return file != null && file.isFile() && file.canRead() && file.canWrite();
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String read(String path) {
        if (path == null) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // The whole file is held in memory.
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            AlLog.e(e, "read file failed: %s", path);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content with the UTF-8 text.
     */
    public static boolean write(String path, String content) {
        if (!touchIfNeed(path)) return false;
        OutputStream out = null;
        try {
            // false truncates any earlier content.
            out = new FileOutputStream(path, false);
            // Null content leaves an empty file.
            out.write((content == null ? "" : content).getBytes(UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            AlLog.e(e, "write file failed: %s", path);
            return false;
        } finally {
            close(out);
        }
    }

    public static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
