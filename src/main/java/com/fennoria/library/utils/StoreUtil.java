/*
 * Static facade over one private SharedPreferences file. init opens it once from the application
 * context, and every getter and setter shares it afterwards. Any read or write before init throws
 * NullPointerException on the null sPrefs.
 */
package com.fennoria.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存储，使用前先 init
 */
public class StoreUtil {

    private static final String PREFS_NAME = "fennoria_store";

    private static SharedPreferences sPrefs;

    private StoreUtil() {
    }

    public static void init(Context context) {
        // Taking the application context means the stored preferences never hold the caller's
        // Activity.
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background and reports no failure. Reads made right after it
        // already see the new value in memory.
        sPrefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        sPrefs.edit().remove(key).apply();
    }

    public static void clearStore() {
        sPrefs.edit().clear().apply();
    }
}
