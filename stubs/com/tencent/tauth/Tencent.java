/*
 * Stand-in for the QQ share SDK (com.tencent.tauth.Tencent), which is not served: it looks for
 * the QQ app on the device and hands the share to it with an Intent carrying the share's values.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;
    private final Context context;
    private final String authorities;

    private Tencent(String appId, Context context, String authorities) {
        this.appId = appId;
        this.context = context;
        this.authorities = authorities;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, context, authorities);
    }

    public boolean isQQInstalled(Context context) {
        return hasQQ(context);
    }

    /** This stand-in sets no version floor: any installed QQ takes shares. */
    public static boolean isSupportShareToQQ(Context context) {
        return hasQQ(context);
    }

    private static boolean hasQQ(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike the real SDK, which later reports a finished or cancelled share to the listener, this
     * stub only ever calls onError, so a share that does reach QQ gets no answer.
     */
    public void shareToQQ(Activity activity, Bundle params, DefaultUiListener listener) {
        if (!isQQInstalled(activity)) {
            listener.onError("QQ is not installed");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
                .putExtras(params).putExtra("appId", appId).setType("text/plain");
        String image = params.getString("imageLocalUrl", params.getString("imageUrl"));
        if (image != null && new File(image).isFile()) {
            // A local image goes to QQ as a content URI of the app's FileProvider.
            intent.setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authorities, new File(image)));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            listener.onError(e.getMessage());
        }
    }
}
