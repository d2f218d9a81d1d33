/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package com.taobao.weex;

import android.content.Context;

/** The page instance a module runs in: here the host page. */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
