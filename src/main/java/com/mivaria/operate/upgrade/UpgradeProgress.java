package com.mivaria.operate.upgrade;

/**
 * Progress of an upgrade step (check, download, merge, install). All callbacks are empty, so a
 * subclass overrides only the ones it needs.
 * <p>
 * onProgress gets either {downloaded bytes, total bytes} while downloading, or one stage value:
 * {@link #STAGE_MERGING} while a patch is merged, {@link #STAGE_INSTALLING} when the package is
 * handed to the installer.
 */
public abstract class UpgradeProgress<T> {

    public static final long STAGE_MERGING = 4L;
    public static final long STAGE_INSTALLING = 5L;

    public void onStart() {
    }

    public void onProgress(long... state) {
    }

    /**
     * @param code 0 on success
     */
    public void onFinished(int code, String message, T data) {
    }
}
