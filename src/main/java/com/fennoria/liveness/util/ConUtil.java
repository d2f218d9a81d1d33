/*
 * Returns one random UUID string per process, created on the first call. synchronized stops two
 * concurrent first calls from creating different values.
 */
package com.fennoria.liveness.util;

import java.util.UUID;

public class ConUtil {

    private static String uuid;

    /**
     * 授权用的设备标识：本进程内生成一次，之后沿用
     */
    public static synchronized String getUuid() {
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }
}
