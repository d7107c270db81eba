package com.mivaria.operate.api;

import android.support.v4.content.FileProvider;

/**
 * 文件提供者
 */
public class OpeFileProvider extends FileProvider {
}
