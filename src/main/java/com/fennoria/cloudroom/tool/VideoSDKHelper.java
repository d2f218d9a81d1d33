/*
 * Process-wide singleton that shows short toasts. init must run before any other method, because
 * every message is shown through the context it stores.
 */
package com.fennoria.cloudroom.tool;

import android.content.Context;
import android.widget.Toast;

import com.cloudroom.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;

/**
 * 云屋SDK辅助：提示与错误信息
 */
public class VideoSDKHelper {

    private static final VideoSDKHelper INSTANCE = new VideoSDKHelper();

    private Context context;

    public static VideoSDKHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton never holds an Activity.
        this.context = context.getApplicationContext();
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 提示信息后附错误码
     */
    public void showError(String text, CRVIDEOSDK_ERR_DEF error) {
        // The text is followed by the error's string form in parentheses, e.g. "失败" becomes
        // "失败(<error>)".
        showToast(text + "(" + error + ")");
    }

    public void showResError(int resId, CRVIDEOSDK_ERR_DEF error) {
        showError(context.getString(resId), error);
    }
}
