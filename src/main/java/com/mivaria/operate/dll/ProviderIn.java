package com.mivaria.operate.dll;

import android.content.Context;
import android.content.res.AssetManager;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打包在 SDK assets 内部的 plugin
 */

class ProviderIn {
    public ProviderIn() {}

    public static class DescriptorIn extends Descriptor implements ResponseModel {

        private DescriptorIn() {}

        @Override
        public boolean isSuccess(int code, JSONObject payload) {
            return new JSONLint().notEmpty("implApk").notEmpty("implPkg").notEmpty("implClass").on(payload);
        }

        @Override
        public void parse(JSONObject payload) {
            sdk = payload.optString("name");
            versionName = payload.optString("versionName");
            versionCode = payload.optInt("versionCode");
            createdAt = payload.optString("createdAt");
            implPkg = payload.optString("implPkg");
            implClass = payload.optString("implClass");
            implApk = payload.optString("implApk");
            artMd5 = payload.optString("argMd5");
            artSize = payload.optLong("artSize");
            workspace = "internal";
        }

        @Override
        public String toString() {
            return "DescriptorIn{" +
                    "sdk='" + sdk + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionCode=" + versionCode +
                    ", createdAt='" + createdAt + '\'' +
                    ", artMd5='" + artMd5 + '\'' +
                    ", artSize=" + artSize +
                    ", implApk='" + implApk + '\'' +
                    ", implPkg='" + implPkg + '\'' +
                    ", implClass='" + implClass + '\'' +
                    ", workspace='" + workspace + '\'' +
                    '}';
        }
    }

    public static final String versionFile = "dll_version.json";

    public static Descriptor readInternalDescriptor(Context context) {
        // 读取 assets/dll_version.json
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            AssetManager assets = context.getAssets();
            in = assets.open(versionFile);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024 << 5];
            int read;
            while ((read = in.read(buf)) > 0) {
                bos.write(buf, 0, read);
            }
            bos.flush();
            JSONObject payload = new JSONObject(bos.toString().trim());
            DescriptorIn descriptor = new DescriptorIn();
            if (!descriptor.isSuccess(200, payload))
                return null;
            descriptor.parse(payload);
            // check existence of implApk in assets
            if (assets.open(descriptor.implApk).available() <= 0) {
                return null;
            }
            return descriptor;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            Misc.close(in);
            Misc.close(bos);
        }
        return null;
    }

    /**
     * 将 assets 中的 impl apk 复制到 dll 目录下的 savePathDir 子目录中
     */
    public static boolean extractImplApk(Context context, String apk, String savePathDir) {
        File folder = new File(new File(DLLLoader.getDllDir()), savePathDir);
        SdkFileIO.mkdirsIfNeed(folder);
        File dst = new File(folder, apk);
        if (dst.exists()) {
            AlLog.v("[DLL] remove existing impl apk success: %s", dst.delete());
        }

        InputStream in = null;
        BufferedOutputStream bos = null;
        try {
            in = context.getAssets().open(apk);
            bos = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buf = new byte[1024 << 5];
            int read;
            while ((read = in.read(buf)) > 0) {
                bos.write(buf, 0, read);
            }
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Misc.close(in);
            Misc.close(bos);
        }

        return dst.exists() && dst.length() > 0;
    }
}
