/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/** The web view a feature is called from; the host implements it. */
public interface IWebview {
    Activity getActivity();

    Context getContext();

    IFrameView obtainFrameView();

    /** Receives what JSUtil.execCallback is given, for the JS callback named by callbackId. */
    void onCallback(String callbackId, Object data, int status, boolean keepAlive);
}
