/*
 * Adds parsing of the server reply and local-file bookkeeping to the upgrade data. parse fills the
 * version, package, checksum, size and url fields. setUpdateDir then inspects the download dir. It
 * keeps a full package that is already valid. Otherwise it picks a patch or full download and
 * deletes stale files whose checksum differs from the one recorded in a ".meta" file. After a
 * download or merge, markLocalApkReady and useLocalApk change the flags and paths that
 * ApiUpgrade.install reads.
 */
package com.mivaria.operate.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.security.Sign;

import java.io.File;

import org.json.JSONObject;

public class UpgradeModel extends UpgradeInfo implements ResponseModel {

    /**
     * Marks the downloaded file as locally available: the patch for patch upgrades, otherwise
     * the full package.
     */
    public void markLocalApkReady() {
        // Called by ApiUpgrade when a download ends with code 0 or -1.
        if (upgradeType == TYPE_PATCH) {
            hasLocalPatch = true;
        } else {
            hasLocalApk = true;
        }
    }

    public void useLocalApk() {
        upgradeType = TYPE_FULL;
        hasLocalApk = true;
        // Builds "<dir>/<package>.apk", the same path TaskMerge writes by removing ".patch" from
        // the patch path, so the next install picks up the merged file.
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public boolean isApkUpgrade() {
        return !isVendingAppUpgrade();
    }

    public boolean isPatchUpgrade() {
        return upgradeType == TYPE_PATCH;
    }

    public boolean isVendingAppMixed() {
        // Both checks read the installed state at call time, so for a given state at most one of
        // Mixed and Only is true.
        return isVendingAppUpgrade() && !AlChecker.isVendingAppInstalled();
    }

    public boolean isVendingAppOnly() {
        return isVendingAppUpgrade() && AlChecker.isVendingAppInstalled();
    }

    public UpgradeModel applyResult(AlResult<?> ret) {
        code = ret.code();
        message = ret.message();
        return this;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public boolean isLocalApkValid(String path) {
        File file = new File(path);
        if (file.exists()) {
            PackageManager manager = AlContext.appContext().getPackageManager();
            // Returns null for a file that is not a readable package. A version match alone is not
            // enough; the md5 must match apkMd5 as well.
            PackageInfo info = manager.getPackageArchiveInfo(path, 0);
            if (info != null && info.versionCode == versionCode) {
                return Sign.equalMd5(file.getAbsolutePath(), apkMd5);
            }
        }

        return false;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
        return this;
    }

    /**
     * Sets the download dir and finds what is already downloaded there (resolveLocalFiles).
     */
    public UpgradeModel setUpdateDir(String updateDir) {
        // Call this after parse and after any patch fields are set, because resolution reads
        // apkPackage, apkMd5, patchUrl and patchMd5.
        resolveLocalFiles(updateDir);
        return this;
    }

    public UpgradeModel setSourceMd5(String sourceMd5) {
        this.sourceMd5 = sourceMd5;
        return this;
    }

    @Override
    public boolean isSuccess(int what, JSONObject response) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(response);
    }

    @Override
    public void parse(JSONObject result) {
        versionName = result.optString("version");
        versionCode = result.optInt("versioncode");
        isCompel = result.optBoolean("is_force");
        upgradeMsg = result.optString("app_log");
        // Keeps only the last path segment, so "a/b/game" gives "game". This name is the base for
        // the ".apk", ".patch" and ".meta" files.
        apkPackage = new File(result.optString("package")).getName();
        apkMd5 = result.optString("md5");
        apkSizeByte = result.optLong("size");
        // Example: 15728640 bytes gives "15.0".
        apkSize = String.valueOf(apkSizeByte / ApiUpgrade.BYTES_PER_MB);
        apkUrl = result.optString("url");
        // An upgrade_type of 2 marks a vending-app upgrade. A missing field defaults to 0.
        vendingAppUpgrade = result.optInt("upgrade_type", 0) == 2;
        // It's always visible unless upgrade is adopted by VendingApp.
        vendingAppButtonVisible = !vendingAppUpgrade;
    }

    @Override
    public String toString() {
        return "UpgradeModel{" +
                "code=" + code +
                ", vendingAppUpgrade='" + vendingAppUpgrade + '\'' +
                ", vendingAppButtonVisibility=" + vendingAppButtonVisible +
                ", url='" + url + '\'' +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", dateline=" + dateline +
                ", upgradeMsg='" + upgradeMsg + '\'' +
                ", isCompel=" + isCompel +
                ", apkPackage='" + apkPackage + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", apkMd5='" + apkMd5 + '\'' +
                ", apkSize=" + apkSize +
                ", apkSizeByte=" + apkSizeByte +
                ", apkUrl='" + apkUrl + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrl='" + patchUrl + '\'' +
                ", patchSize=" + patchSize +
                ", sourceDir='" + sourceDir + '\'' +
                ", sourceMd5='" + sourceMd5 + '\'' +
                ", downloadDir='" + downloadDir + '\'' +
                ", haveLocalApk=" + hasLocalApk +
                ", haveLocalPatch=" + hasLocalPatch +
                ", tempFilePath='" + tempFilePath + '\'' +
                ", upgradeType=" + upgradeType +
                '}';
    }

    public boolean hasLocalApk() {
        return hasLocalApk;
    }

    public boolean hasLocalPatch() {
        return hasLocalPatch;
    }

    public String getMetaPath() {
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    public boolean isCodeOk() {
        return code == CODE_OK;
    }

    public void resolveLocalFiles(String dir) {
        downloadDir = dir;

        final String apk = dir + File.separator + apkPackage + ".apk";
        final String patch = dir + File.separator + apkPackage + ".apk" + ".patch";

        // The assignment inside the condition stores the validity check in hasLocalApk, so it is
        // false on both of the other paths.
        if (hasLocalApk = isLocalApkValid(apk)) {// Case 1: full-package already exists.
            setApkExist(apk);
        } else {
            // The meta file holds the md5 of the file this dir was last meant to hold. It is
            // compared below to decide whether a partial file can be kept.
            String existing = SdkFileIO.read(getMetaPath());
            if (!TextUtils.isEmpty(patchUrl)) {// Case 2: patch available.
                setPatchExist(patch, existing);
            } else {// Case 3: only full-package available.
                setApkExist(apk, existing);
            }
        }
    }

    private void setApkExist(String path) {
        upgradeType = TYPE_FULL;
        hasLocalApk = true;
        tempFilePath = path;
    }

    private void setApkExist(String apk, String existingMd5) {
        upgradeType = TYPE_FULL;
        // Choosing the full package makes any leftover patch useless, so it is deleted.
        SdkFileIO.rm(apk + ".patch");// Remove useless patch file.
        tempFilePath = apk;

        // Example: if the meta still holds an earlier md5, the partial package is deleted and the
        // meta is rewritten with apkMd5, so the download starts from nothing. If the md5 matches,
        // the partial file stays in place.
        if (!apkMd5.equals(existingMd5)) {// Remove useless full package and update local signature.
            SdkFileIO.rm(apk);
            SdkFileIO.write(getMetaPath(), apkMd5);
        }
    }

    private void setPatchExist(String patch, String existingMd5) {
        upgradeType = TYPE_PATCH;
        // patch already exists and is valid.
        hasLocalPatch = Sign.equalMd5(patch, patchMd5);
        // Strips ".patch" to get the full-package path and deletes it, since the patch route will
        // recreate it by merging.
        SdkFileIO.rm(patch.substring(0, patch.length() - ".patch".length()));// Removed useless full package.
        tempFilePath = patch;

        if (!patchMd5.equals(existingMd5)) {// Remove useless patch and update local signature.
            SdkFileIO.rm(patch);
            SdkFileIO.write(getMetaPath(), patchMd5);
        }
    }
}
