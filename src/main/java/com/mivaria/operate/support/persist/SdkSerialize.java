package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Reflect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one serialized object per class in the SDK's main directory, so it outlives the
 * process.
 */
public class SdkSerialize {

    public static final String DIR = "serialize";
    /**
     * Writes queued without waiting run one after another, and reads wait for them.
     */
    public static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public static File fileOf(Class<?> clazz) {
        return new File(new File(AlContext.options().mainDir(), DIR), clazz.getName());
    }

    /**
     * Queues the write and returns at once.
     */
    public static void serialize(Serializable obj) {
        serialize(obj, false);
    }

    /**
     * @param sync true writes before returning; false queues the write
     */
    public static void serialize(final Serializable obj, boolean sync) {
        if (obj == null) return;
        final File file = fileOf(obj.getClass());
        Runnable write = new Runnable() {
            @Override
            public void run() {
                write(file, obj);
            }
        };
        if (sync) {
            try {
                writer.submit(write).get();
            } catch (Exception e) {
                AlLog.e(e, "serialize %s failed", obj.getClass());
            }
        } else {
            writer.execute(write);
        }
    }

    /**
     * The stored object of the class, or a new instance of it when none can be read.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deserialize(Class<T> clazz) {
        final File file = fileOf(clazz);
        Object obj = null;
        try {
            obj = writer.submit(() -> read(file)).get();
        } catch (Exception e) {
            AlLog.e(e, "deserialize %s failed", clazz);
        }
        if (clazz.isInstance(obj)) return (T) obj;
        return Reflect.newInstance(clazz);
    }

    public static boolean write(File file, Serializable obj) {
        if (!SdkFileIO.touchIfNeed(file)) return false;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file, false));
            out.writeObject(obj);
            out.flush();
            return true;
        } catch (Exception e) {
            AlLog.e(e, "write %s failed", file);
            return false;
        } finally {
            SdkFileIO.close(out);
        }
    }

    public static Object read(File file) {
        if (!file.isFile() || file.length() == 0) return null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            AlLog.e(e, "read %s failed", file);
            return null;
        } finally {
            SdkFileIO.close(in);
        }
    }
}
