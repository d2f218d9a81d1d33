/*
 * File helpers: an existence check that treats null or empty paths as absent, a readable size
 * string, and a formatted modification time.
 */
package com.fennoria.library.utils;

import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    private FileUtil() {
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * 文件大小，如 512B、1.50KB、2.00MB
     */
    public static String formatFileSize(long size) {
        // Sizes below 1024 are whole bytes, e.g. 512 gives "512B".
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int i = 0;
        // Divides by 1024 while the value stays at least 1024, stopping at TB: 1572864 bytes gives
        // 1536KB, then 1.5, which prints as "1.50MB".
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }

    /**
     * 修改时间，格式 yyyy-MM-dd HH:mm:ss，按字符串排序即按时间排序
     */
    public static String getFileTime(File file) {
        // Creates a new formatter on each call, so no SimpleDateFormat is shared between threads;
        // the default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
    }
}
