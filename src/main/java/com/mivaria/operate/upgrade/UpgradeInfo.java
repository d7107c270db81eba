/*
 * Data holder for one upgrade. It combines the fields read from the server with local fields that
 * UpgradeModel fills in while it checks the download dir for earlier downloads. The getters return
 * fields unchanged, except hasLocalFile and getTargetSize, which combine them.
 */
package com.mivaria.operate.upgrade;

public class UpgradeInfo {

    /**
     * UpgradeModel.isCodeOk compares code against CODE_OK.
     */
    public static final int CODE_OK = 200;
    public static final int CODE_NOT_NEEDED = 199;
    public static final int CODE_VERSION_TOO_OLD = 610;
    public static final int CODE_ERROR_IO = -101;
    /**
     * Values of upgradeType. A patch upgrade downloads a patch and merges it with the installed
     * package, while a full upgrade downloads the whole package.
     */
    public static final int TYPE_FULL = 0;
    public static final int TYPE_PATCH = 1;

    // ====================================================
    // Fields from server
    // ====================================================

    public int code;
    public boolean vendingAppUpgrade;
    // true: visible
    public boolean vendingAppButtonVisible;
    public String url;
    public String message;
    public String id;
    public long dateline;
    public String upgradeMsg;
    public boolean isCompel;
    public String apkPackage;
    public String versionName;
    public int versionCode;
    public String apkMd5;
    public String apkSize;
    /**
     * Raw byte count from the server. apkSize holds the same size in megabytes as a string.
     */
    public long apkSizeByte;
    public String apkUrl;

    // Needed when upgrade type is patch.
    public String patchMd5;
    public String patchUrl;
    public String patchSize;
    public long patchSizeByte;

    // ====================================================
    // Project specific fields
    // ====================================================

    public String sourceDir;
    public String sourceMd5;
    public String downloadDir;
    /**
     * The file that is downloaded into and later installed or merged: the ".apk.patch" path for
     * patch upgrades and the ".apk" path otherwise.
     */
    public String tempFilePath;
    /**
     * Set when the local file has been checked as valid or when a download has finished.
     * ApiUpgrade.install uses it to choose between installing and merging.
     */
    public boolean hasLocalApk;
    public boolean hasLocalPatch;
    public int upgradeType;

    public String getApkMd5() {
        return apkMd5;
    }

    public String getApkSize() {
        return apkSize;
    }

    public long getApkSizeByte() {
        return apkSizeByte;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getCode() {
        return code;
    }

    public long getDateline() {
        return dateline;
    }

    public boolean hasLocalFile() {
        return hasLocalApk || hasLocalPatch;
    }

    public boolean isCompel() {
        return isCompel;
    }

    public String getMessage() {
        return message;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    public String getPatchSize() {
        return patchSize;
    }

    /**
     * Example: for a patch upgrade with patchSizeByte 2000000 and apkSizeByte 50000000, this
     * returns 2000000. For a full upgrade it returns 50000000.
     */
    public long getTargetSize() {
        return upgradeType == TYPE_PATCH ? patchSizeByte : apkSizeByte;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public float getApkSizeMb() {
        return apkSizeByte;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public boolean isVendingAppButtonVisible() {
        return vendingAppButtonVisible;
    }

    public boolean isVendingAppUpgrade() {
        return vendingAppUpgrade;
    }

    public String getUrl() {
        return url;
    }
}
