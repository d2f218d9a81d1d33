/*
 * Shares a local image or a web link to QQ through the Tencent SDK. Each public method first calls
 * canShareToQQ. That call creates the shared Tencent instance on first use and then checks that QQ
 * is installed, that sharing is supported and that storage permission is granted. It shows a toast
 * and stops at the first failed check. Only after all checks pass does the method build a Bundle
 * of SDK keys and call shareToQQ.
 */
package com.garnoren.cbiIntbank.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.Tencent;

public class ShareQQManager {

    /**
     * Tencent实例
     */
    private Tencent tencent;

    /**
     * Sends the file at filePath as a local image; the request type and flag numbers go to the SDK
     * unchanged.
     */
    public void shareImageToQQ(Activity activity, String filePath) {

        // canShareToQQ has already shown the reason, so the method just returns.
        if (!canShareToQQ(activity)) return;

        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", filePath);
        params.putString("appName", "");
        params.putInt("cflag", 2);
        tencent.shareToQQ(activity, params, new DefaultUiListener());
    }

    /**
     * Same checks and flag as the image share, but the Bundle carries a title, summary, target URL
     * and image URL instead of a local path.
     */
    public void shareWebpageToQQ(Activity activity, String targetUrl, String title, String summary,
                                 String imageUrl) {
        if (!canShareToQQ(activity)) return;

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title",title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        params.putString("appName","");
        params.putInt("cflag", 2);
        tencent.shareToQQ(activity, params, new DefaultUiListener());
    }



    /**
     * 检测是否可以分享到QQ好友
     */
    private boolean canShareToQQ(Context context) {

        // Must run before isQQInstalled, because tencent is null until this creates it.
        initTencent(context);

        // 判断是否安装QQ客户端
        if (!tencent.isQQInstalled(context)) {
            Toast.makeText(context, "没有安装QQ客户端", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!Tencent.isSupportShareToQQ(context)) {
            Toast.makeText(context, "不支持分享到QQ客户端", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Missing storage permission aborts with a long toast that points the user to the settings
        // page.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "未开启存储权限，请打开设置-应用程序-权限管理页面授权开启",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 初始化腾讯实例
     */
    private void initTencent(Context context) {
        if (tencent == null) {
            // Built from the application context so the instance does not keep the calling
            // Activity. The authority is the package name plus ".dc.fileprovider", the same
            // authority ShareWeiXinManager.getFileUri uses.
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    context.getApplicationContext(), context.getPackageName() + ".dc.fileprovider");
        }
    }

}
