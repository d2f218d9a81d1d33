/*
 * Resolves a named subfolder of the app's cache and creates it. It prefers the external cache and
 * falls back to the internal cache when getExternalCacheDir returns null.
 */
package com.fennoria.library.utils;

import android.content.Context;

import java.io.File;

public class PathTools {

    private PathTools() {
    }

    /**
     * 缓存目录下的子目录（不存在则创建），路径以分隔符结尾，可直接拼接文件名
     */
    public static String getCacheDirPath(Context context, String dirName) {
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, dirName);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
