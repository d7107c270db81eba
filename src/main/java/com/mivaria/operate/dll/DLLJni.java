package com.mivaria.operate.dll;

/**
 * JNI 入口，实现在原生库 libshook.so（由调用方 System.loadLibrary("shook") 加载，依赖 ShadowHook）中，
 * 用于 Cocos 引擎的加速：识别引擎库、设置要替换的脚本片段、对引擎库安装 hook。
 */
public class DLLJni {

    /**
     * @param soPath so 文件的绝对路径
     * @return 该 so 是否为 Cocos 引擎库
     */
    public static native boolean getCocosLib(String soPath);

    /**
     * 设置引擎脚本中要被替换的片段与替换内容
     */
    public static native void setCocosSpeedUpStr(String changeWord, String replaceWord);

    /**
     * 对指定 so 安装 hook
     *
     * @param soName   so 文件名
     * @param hookType hook 方式
     * @param flags    附加标志
     */
    public static native void startHook(String soName, int hookType, int flags);
}
