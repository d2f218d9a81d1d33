/*
 * Exposes native sharing and poster generation to Weex script. shareWebPageNative and
 * shareImageNative read an options object, lowercase its type and pass it to sharedWeb or
 * sharedImage, which route "wechat", "friends" and "qq" to ShareWeiXinManager, ShareQQManager or
 * an explicit send intent. createImageByOptions and the deprecated generatePosterNative draw a QR
 * code onto a background bitmap, save it as a JPEG under cache_poster and report the path through
 * the callback. When a file already exists under the same key, they return that file instead. A
 * logo decoded for a QR code is held in mLogoBitmap and recycled when the host activity is
 * destroyed.
 */
package com.fennoria.plugins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.library.utils.FileUtil;
import com.fennoria.library.utils.ImageHelper;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.PathTools;
import com.fennoria.library.utils.QrCodeCreateUtil;
import com.garnoren.bank.R;
import com.garnoren.cbiIntbank.App;
import com.garnoren.cbiIntbank.manager.ShareQQManager;
import com.garnoren.cbiIntbank.manager.ShareWeiXinManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;

@Keep
public class ShareWayWXModule extends WXModule {

    /**
     * Package and activity class names that shareToWeiXin uses to build an explicit component;
     * each call picks either the timeline activity or the image-share activity.
     */
    private static final String WX_PACKAGE_NAME = "com.tencent.mm";
    private static final String WX_LAUNCHER_UI = "com.tencent.mm.ui.LauncherUI";
    private static final String WX_SHARE_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String WX_SHARE_IMG_UI = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * Application context, used for resources, cache paths and manager calls; activity-bound work
     * such as starting activities uses mWXSDKInstance's context instead.
     */
    private final Context mContext = App.self();

    private final ShareWeiXinManager mManager = new ShareWeiXinManager();
    private final ShareQQManager mShareQQManager = new ShareQQManager();

    /**
     * Holds the logo from the most recent logo QR code so onActivityDestroy can recycle it.
     */
    private Bitmap mLogoBitmap;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Stays null when no logo QR code was built during this module's life.
        if (mLogoBitmap != null) {
            mLogoBitmap.recycle();
        }
    }

    /**
     * With uiThread = false, the call runs on the bridge's JS thread rather than the UI thread.
     */
    @JSMethod(uiThread = false)
    public void shareWebPageNative(@NonNull JSONObject options) {
        String url = options.getString("url");
        String title = options.getString("title");
        String desc = options.getString("description");
        String icon = options.getString("icon");

        // Lowercased so that sharedWeb matches the type regardless of case; "WeChat" becomes
        // "wechat".
        String shareType = options.getString("type").toLowerCase();

        sharedWeb(shareType, url, title, desc, icon);
    }

    @JSMethod(uiThread = false)
    public void shareImageNative(@NonNull JSONObject options) {
        String title = options.getString("title");
        String desc = options.getString("description");
        String shareType = options.getString("type");
        String imagePath = options.getString("imagePath");

        // sharedImage compares against lowercase literals, so the type is lowercased here as it is
        // for web pages.
        shareType = shareType.toLowerCase();

        sharedImage(shareType, title, desc, imagePath);
    }

    @JSMethod(uiThread = false)
    public void createImageByOptions(@NonNull JSONObject options, @NonNull JSCallback callback) {
        String qrText = options.getString("content");
        int qrSize = options.getIntValue("qrsize");
        String bgImgPath = options.getString("bgImage"); //assets里图片的路径
        int position_x = options.getIntValue("positionX"); //二维码截处在图片上的位置
        int position_y = options.getIntValue("positionY");
        String drawText = options.getString("drawText");
        boolean withLogo = options.getBooleanValue("withLogo");
        int text_position_x = options.getIntValue("textX");
        int text_position_y = options.getIntValue("textY");

        // Keeps only the file name after the last slash: "img/bg.png" gives "bg.png", and a path
        // without a slash stays whole because lastIndexOf returns -1.
        String bgName = bgImgPath.substring(bgImgPath.lastIndexOf("/") + 1);

        // The key is built from content and background name only. Calls that differ just in size,
        // positions, text or logo therefore map to the same file. Math.abs keeps a minus sign out
        // of most names.
        String picKey = String.valueOf(Math.abs((qrText + bgName).hashCode()));
        String saveDir = PathTools.getCacheDirPath(mContext, "cache_poster");
        // Joins the directory, "poster", the key and ".jpg" with no separator added between them.
        String picPath = String.format("%1$s%2$s%3$s%4$s", saveDir, "poster", picKey, ".jpg");

        // On a hit, the cached path is returned without building any bitmap.
        if (FileUtil.exists(picPath)) {
            callback.invoke(Callback.success(picPath, "海报已生成"));
            LLog.logInfo("海报已存在：" + picPath);
            return;
        }

        Bitmap qrBitmap;
        if (withLogo) {
            // Here R.drawable.qr_logo is decoded through ImageHelper, while generatePosterNative
            // decodes it with BitmapFactory directly.
            Bitmap logoBitmap = ImageHelper.decodeRawResourceWithDensity(mContext.getResources(), R.drawable.qr_logo);
            qrBitmap = QrCodeCreateUtil.createQrCodeWithLogo(qrText, qrSize, logoBitmap);
            // Stored so that onActivityDestroy can recycle it after the QR bitmap has been drawn.
            mLogoBitmap = logoBitmap;
        } else {
            qrBitmap = QrCodeCreateUtil.createQrCode(qrText, qrSize);
        }
        // The background is loaded from the assets folder, not from drawable resources.
        Bitmap originBitmap = ImageHelper.loadAssetBitmap(mContext, bgImgPath);

        Bitmap posterBitmap = ImageHelper.overlayBitmap(originBitmap, qrBitmap, position_x, position_y, true);

        // 添加文字
        if (!TextUtils.isEmpty(drawText)) {
            // Text is drawn after the QR overlay, so it lands on top of the QR code wherever the
            // two overlap.
            posterBitmap = ImageHelper.drawTextOnBitmap(posterBitmap, drawText, text_position_x, text_position_y, true);
        }
        ImageHelper.saveBitmap(posterBitmap, picPath, Bitmap.CompressFormat.JPEG);

        // The callback is invoked only after saveBitmap returns, so the path is written before it
        // is reported.
        callback.invoke(Callback.success(picPath, "海报已生成成功"));
        LLog.logInfo("海报生成成功：" + picPath);
    }


    @JSMethod(uiThread = false)
    @Deprecated
    public void generatePosterNative(@NonNull JSONObject options, @NonNull JSCallback callback) {
        String qrText = options.getString("content");
        int qrSize = options.getIntValue("size");

        LLog.logDebug("qrText: " + qrText);
        // Unlike createImageByOptions, this uses the raw hash, which may be negative. Size is not
        // part of the key, so one content string maps to one poster file whatever the size.
        String picKey = String.valueOf(qrText.hashCode());
        String saveDir = PathTools.getCacheDirPath(mContext, "cache_poster");
        String picPath = String.format("%1$s%2$s%3$s%4$s", saveDir, "poster", picKey, ".jpg");

        if (FileUtil.exists(picPath)) {
            callback.invoke(Callback.success(picPath, "海报已生成"));
            LLog.logInfo("海报已存在：" + picPath);
            return;
        }

        Resources res = mContext.getResources();
        Bitmap logoBitmap = BitmapFactory.decodeResource(res, R.drawable.qr_logo);
        Bitmap qrBitmap = QrCodeCreateUtil.createQrCodeWithLogo(qrText, qrSize, logoBitmap);
        // A fixed background from drawable resources, scaled to 750 by 1414 so that the fixed QR
        // position below refers to that size.
        Bitmap originBitmap = BitmapFactory.decodeResource(res, R.drawable.share_poster);
        originBitmap = ImageHelper.scaleBitmap(originBitmap, 750, 1414, true);

        // 二维码在海报上的位置
        int position_x = 474;
        int position_y = 1067;

        Bitmap posterBitmap = ImageHelper.overlayBitmap(originBitmap, qrBitmap, position_x, position_y, true);
        ImageHelper.saveBitmap(posterBitmap, picPath, Bitmap.CompressFormat.JPEG);

        callback.invoke(Callback.success(picPath, "海报生成成功"));
        LLog.logInfo("海报已生成成功：" + picPath);
    }


    /**
     * A null or empty logoImg falls back to the bundled share_logo; any other value is decoded as
     * Base64 image data.
     */
    private Bitmap createLogo(String logoImg) {
        if (TextUtils.isEmpty(logoImg)) {
            return ImageHelper.decodeRawResourceWithDensity(mContext.getResources(), R.drawable.share_logo);
        }
        return ImageHelper.decodeBase64ToBitmap(logoImg);
    }

    /**
     * Sends the image URI straight to the target package with an explicit component: true opens
     * the timeline activity and false opens the image-share activity. The activity is started from
     * mWXSDKInstance's context, so it launches from the hosting page.
     */
    private void shareToWeiXin(Uri uri, boolean sharedTimeline) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(WX_PACKAGE_NAME, sharedTimeline ? WX_SHARE_TIMELINE_UI : WX_SHARE_IMG_UI));

        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Unknown types fall through and do nothing. In this method, "wechat" passes true and
     * "friends" passes false to shareWebpage.
     */
    private void sharedWeb(String shareType, String url, String title, String desc, String logoImg) {
        switch (shareType) {
            case "wechat":
                mManager.shareWebpage(mContext, url, title, desc, createLogo(logoImg), true);
                break;
            case "friends":
                mManager.shareWebpage(mContext, url, title, desc, createLogo(logoImg), false);
                break;
            case "qq":
                Bitmap bitmap = createLogo(logoImg);
                // mShareQQManager takes a file path, so the logo is first written as a PNG into
                // cache_thumb and the returned path is passed on.
                String cachePath = ImageHelper.saveBitmap(bitmap, PathTools.getCacheDirPath(mContext, "cache_thumb"), Bitmap.CompressFormat.PNG);
                // The cast requires the Weex instance to be hosted by an Activity.
                mShareQQManager.shareWebpageToQQ((Activity) mWXSDKInstance.getContext(), url, title, desc, cachePath);
                break;
        }
    }

    private void sharedImage(String shareType, String title, String desc, String imagePath) {
        switch (shareType) {
            case "wechat":
            case "friends":
                // Only "wechat" maps to the timeline; "friends" gives false.
                boolean sharedTimeline = TextUtils.equals("wechat", shareType);
                // 满足条件时直接调起微信分享页面，否则交由管理类分享
                if (mManager.isWeiXinInstalled(mContext) && mManager.isNougatOrLater()) {
                    // When the timeline check fails, the method returns and nothing is shared, for
                    // "friends" as well as "wechat".
                    if (!mManager.isTimelineSupported(mContext)) {
                        return;
                    }
                    // The manager turns the file into a content URI string, which is parsed back
                    // into a Uri for the intent.
                    String fileURI = mManager.getFileUri(mContext, new File(imagePath));
                    LLog.logInfo("contentUri: " + fileURI);

                    shareToWeiXin(Uri.parse(fileURI), sharedTimeline);
                } else {
                    // In the fallback, the manager shares by file path and also receives title and
                    // description, which the direct intent does not carry.
                    mManager.shareImage(mContext, imagePath, title, desc, sharedTimeline);
                }

                break;
            case "qq":
                // Title and description are not passed for "qq" image shares.
                mShareQQManager.shareImageToQQ((Activity) mWXSDKInstance.getContext(), imagePath);
                break;
        }
    }


}
