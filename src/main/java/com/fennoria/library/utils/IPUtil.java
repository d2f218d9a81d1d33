/*
 * Walks every network interface and returns the first non-loopback address of the requested
 * family, without any zone suffix; on error or no match it returns an empty string.
 */
package com.fennoria.library.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtil {

    private IPUtil() {
    }

    /**
     * 本机的 IP 地址（不含回环地址），没有时返回空串
     *
     * @param useIPv4 true 取 IPv4，false 取 IPv6
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            // The first match in enumeration order wins; the interface's up or down state is not
            // checked.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // With useIPv4 false, every address that is not IPv4 is accepted, which means
                    // IPv6.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    int scope = host.indexOf('%');
                    // Removes a scope id, e.g. "fe80::1%wlan0" becomes "fe80::1".
                    return scope < 0 ? host : host.substring(0, scope);
                }
            }
        } catch (SocketException e) {
            LLog.logException(e);
        }
        return "";
    }
}
