/*
 * Supplies two device identifiers: a random one stored in SharedPreferences and cached in memory,
 * and a name-based UUID derived from Build fields.
 */
package com.fennoria.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class IDUtil {

    private static final String PREFS_NAME = "fennoria_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Filled by the first call that has a context.
     */
    private static String sDeviceId;

    private IDUtil() {
    }

    /**
     * 设备标识：首次生成后保存，之后始终相同；context 为 null 时返回已缓存的值
     */
    public static String getDeviceId(Context context) {
        if (context != null) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = sp.getString(KEY_DEVICE_ID, null);
            if (stored == null) {
                // When the stored value is missing, the cached id is reused if there is one;
                // otherwise a new 32-character UUID without dashes is created.
                stored = sDeviceId != null ? sDeviceId : UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString(KEY_DEVICE_ID, stored).apply();
            }
            // Refreshed on every call with a context, so the cache always matches what was stored.
            sDeviceId = stored;
        }
        // Returns null when no call with a context has happened yet.
        return sDeviceId;
    }

    /**
     * 由设备硬件信息得出的标识，同一设备始终相同
     *
     * @param noDash true 时去掉 "-"
     */
    public static String getUniqueId(boolean noDash) {
        String info = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // A name-based UUID of the concatenated Build fields, encoded with the default charset, so
        // devices with identical fields get the same id.
        String id = UUID.nameUUIDFromBytes(info.getBytes()).toString();
        // 32 characters without dashes, 36 with them.
        return noDash ? id.replace("-", "") : id;
    }
}
