/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** A JS callback handed to a module method. */
public interface JSCallback extends UniJSCallback {
}
