/*
 * Plain data for one impl apk, filled in code for Builtin, from assets by ProviderIn, or from the
 * check result of ProviderExt. DLLLoader reads implApk, workspace, implPkg and implClass to find,
 * load and instantiate the implementation. versionName and versionCode feed DLLImplApk's version
 * string.
 */
package com.mivaria.operate.dll;

import java.io.File;

/**
 * 一个 impl apk 的描述：来源（workspace: builtin / internal / external）、版本与入口类。
 */
class Descriptor {
    public String sdk;
    public String versionName;
    public int versionCode;
    public String createdAt;
    public String implApk;
    public String implPkg;
    public String implClass;
    public long artSize;
    public String artMd5;
    public String workspace;

    /**
     * impl apk 在 dll 目录下的位置: &lt;dllDir&gt;/&lt;workspace&gt;/&lt;implApk&gt;
     */
    public String getImplApkAbsPath() {
        // For example, workspace "internal" and implApk "impl.apk" give
        // <dllDir>/internal/impl.apk.
        return new File(new File(DLLLoader.getDllDir(), workspace), implApk).getAbsolutePath();
    }

    @Override
    public String toString() {
        return "Descriptor{" +
                "sdk='" + sdk + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", implApk='" + implApk + '\'' +
                ", implPkg='" + implPkg + '\'' +
                ", implClass='" + implClass + '\'' +
                ", artMd5='" + artMd5 + '\'' +
                ", workspace='" + workspace + '\'' +
                '}';
    }
}
