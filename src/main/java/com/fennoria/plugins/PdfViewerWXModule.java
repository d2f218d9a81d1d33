package com.fennoria.plugins;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.library.utils.LLog;
import com.garnoren.cbiIntbank.scanpdf.PDFSearchActivity;
import com.garnoren.cbiIntbank.scanpdf.PDFViewerActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;

@Keep
public class PdfViewerWXModule extends WXModule {

    private static final int CODE_VIEWER = 124;
    private static final int CODE_SEARCH = 126;

    private JSCallback mJSCallback;

    @JSMethod(uiThread = true)
    public void openFileViewerNative(@NonNull JSONObject data, @NonNull JSCallback jsCallback) {
        this.mJSCallback = jsCallback;

        // fastjson gives null for a missing string key, and getBooleanValue gives false when
        // checkRemind is absent.
        String filePath = data.getString("filePath");
        String fileName = data.getString("fileName");
        boolean checkRemind = data.getBooleanValue("checkRemind");
        LLog.logDebug("filePath = " + filePath);
        LLog.logDebug("checkRemind = " + checkRemind);

        Intent intent = new Intent(mWXSDKInstance.getContext(), PDFViewerActivity.class);
        // The viewer gets a plain path; see getPath.
        intent.putExtra("file_path", getPath(filePath));
        intent.putExtra("file_name", fileName);
        intent.putExtra("check_remind", checkRemind);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, CODE_VIEWER);
    }

    private String getPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (path.contains("file://") && path.startsWith("file://")) {
            return path.substring(7);
        } else {
            return path;
        }
    }

    @JSMethod(uiThread = true)
    @Deprecated
    public void openFileSearchNative(JSCallback jsCallback) {
        this.mJSCallback = jsCallback;

        Intent intent = new Intent(mWXSDKInstance.getContext(), PDFSearchActivity.class);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, CODE_SEARCH);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        mJSCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mJSCallback == null) {
            return;
        }
        switch (requestCode) {
            case CODE_VIEWER:
                // A cancelled viewer sends nothing, so the callback stays unanswered. Any other
                // result code sends success with null data.
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                mJSCallback.invoke(Callback.success(null, "打开后操作回调！"));
                break;
            case CODE_SEARCH:
                // With no data intent there is no reply. Otherwise the code is "1" only for a
                // non-empty path list, and the list, possibly null, is sent as data.
                if (data == null) {
                    return;
                }
                ArrayList<String> paths = data.getStringArrayListExtra("paths");
                String code = (paths != null && !paths.isEmpty()) ? "1" : "0";
                mJSCallback.invoke(Callback.buildResult(code, paths, "操作成功！"));
                break;
            default:
                break;
        }
    }
}
