/*
 * Stand-in for the QQ share SDK's DefaultUiListener (com.tencent.tauth), which is not served:
 * it receives the errors of a share that could not be handed to QQ, and logs them.
 */
package com.tencent.tauth;

import android.util.Log;

public class DefaultUiListener {

    public void onError(String message) {
        Log.w("Tencent", "shareToQQ: " + message);
    }
}
