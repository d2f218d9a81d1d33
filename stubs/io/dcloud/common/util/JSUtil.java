/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.util;

import org.json.JSONObject;

import io.dcloud.common.DHInterface.IWebview;

/** Answers a feature's JS callback through the web view. */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 0;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepAlive) {
        webview.onCallback(callbackId, message, status, keepAlive);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject data, int status, boolean keepAlive) {
        webview.onCallback(callbackId, data, status, keepAlive);
    }
}
