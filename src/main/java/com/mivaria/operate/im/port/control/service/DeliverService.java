package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.support.Misc;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Holds {@link Lock} while it runs. The worker's TimerTask tries the lock: when it gets it, this
 * service is gone and the host is woken up to start it again.
 */
public class DeliverService extends Service {
    /**
     * Non-null while this process holds the lock. It is read and written only under the
     * DeliverService class monitor.
     */
    public static Lock held;

    public DeliverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getApplicationContext cannot be used before the base context is attached, so the context
        // kept by ImProvider is used instead.
        Context context = getBaseContext() != null ? getApplicationContext() : ImProvider.getContext();
        synchronized (DeliverService.class) {
            // A repeated start keeps the lock it already holds. Without a context no lock is
            // taken, and the next start tries again.
            if (held == null && context != null) {
                held = Lock.acquire(context);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the lock is
        // then taken again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (DeliverService.class) {
            // Releasing the lock here lets the worker's TimerTask get it and wake the host.
            if (held != null) {
                held.release();
                held = null;
            }
        }
        super.onDestroy();
    }

    /**
     * An exclusive lock on a file of the app, shared by all its processes.
     */
    public static final class Lock {
        public static final String FILE_NAME = "thee_push_deliver.lock";

        public final RandomAccessFile file;
        public final FileLock lock;

        public Lock(RandomAccessFile file, FileLock lock) {
            this.file = file;
            this.lock = lock;
        }

        /**
         * Returns null when the lock is held, by another process or by this one.
         */
        public static Lock acquire(Context context) {
            RandomAccessFile file = null;
            try {
                // The "rw" mode creates the file when it does not exist yet.
                file = new RandomAccessFile(new File(context.getFilesDir(), FILE_NAME), "rw");
                // tryLock returns null at once when another process holds the lock; it does not
                // block.
                FileLock lock = file.getChannel().tryLock();
                if (lock != null) {
                    return new Lock(file, lock);
                }
            } catch (Exception e) {
                // OverlappingFileLockException: this process holds it already.
            }
            // Reached on every failure. The file is closed so no descriptor stays open; it is
            // still null if opening failed.
            Misc.close(file);
            return null;
        }

        public void release() {
            try {
                // The lock is released before its file is closed.
                lock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Misc.close(file);
        }
    }
}
