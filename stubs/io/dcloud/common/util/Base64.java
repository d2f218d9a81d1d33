/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.util;

/** Base64 text of bytes. */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
