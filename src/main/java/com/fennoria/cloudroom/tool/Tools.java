/*
 * Creates named subdirectories under the app's external files directory on first use and returns
 * each as an absolute path that ends with the separator.
 */
package com.fennoria.cloudroom.tool;

import android.content.Context;

import java.io.File;

/**
 * 文件目录工具：返回的路径都以分隔符结尾
 */
public class Tools {

    /**
     * SDK数据保存目录
     */
    public static String getSdkSavePath(Context context) {
        return getDir(context, "sdk");
    }

    /**
     * 签名图片目录
     */
    public static String getFileDir(Context context) {
        return getDir(context, "file");
    }

    /**
     * 录制视频目录
     */
    public static String getRecordDir(Context context) {
        return getDir(context, "record");
    }

    private static String getDir(Context context, String name) {
        File dir = new File(context.getExternalFilesDir(null), name);
        if (!dir.exists()) {
            // The mkdirs result is not checked, so the path is returned either way.
            dir.mkdirs();
        }
        // A directory named "sdk" comes back as ".../sdk/", so callers can append file names
        // directly.
        return dir.getAbsolutePath() + File.separator;
    }
}
