/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/** A feature: JS calls its public (IWebview, JSONArray) methods. */
public class StandardFeature {
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }

    public void dispose(String pAppid) {
    }
}
