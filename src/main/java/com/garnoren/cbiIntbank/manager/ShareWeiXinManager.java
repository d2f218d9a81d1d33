/*
 * Shares an image file or a web link to WeChat chat or Moments through the WeChat OpenSDK.
 * shareImage and shareWebpage first create the IWXAPI if needed and run checkWeChatAvailable. That
 * runs four checks in order: installed, registration succeeds, storage permission granted, API
 * level at least TIMELINE_SUPPORTED_VERSION. If all pass, the method builds a WXMediaMessage with
 * a JPEG thumbnail and sends a SendMessageToWX request, with the scene chosen by isShareTimeLine.
 * getFileUri turns a file into a FileProvider content URI and grants WeChat read access to it.
 */
package com.garnoren.cbiIntbank.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fennoria.library.utils.LLog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ShareWeiXinManager {
    /**
     * 微信分享应用的APPkey
     */
    private static final String APP_ID="YOUR_WECHAT_APP_ID";
    /**
     * Side length in pixels of the web-page thumbnail; image shares use a 75px thumbnail instead.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Created lazily by ensureWxApi; checkWeChatAvailable reads it directly, so one of the methods
     * that call ensureWxApi must run first.
     */
    private IWXAPI wxApi;

    public boolean isWeiXinInstalled(Context context) {
        ensureWxApi(context);
        return wxApi.isWXAppInstalled();
    }

    /**
     * True from Android 7.0 (API 24) onward.
     */
    public boolean isNougatOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Compares against its own literal threshold, separate from TIMELINE_SUPPORTED_VERSION.
     */
    public boolean isTimelineSupported(Context context) {
        ensureWxApi(context);
        int wxSdkVersion = wxApi.getWXAppSupportAPI();
        return wxSdkVersion >= 0x27000000;
    }


    /**
     * The checks run in order and the first failure shows a toast and returns false. registerApp
     * is therefore repeated on every share.
     */
    public boolean checkWeChatAvailable(Context c) {
        Context context=c.getApplicationContext();
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(context, "没有安装微信客户端", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!wxApi.registerApp(APP_ID)) {
            Toast.makeText(context, "应用注册到微信失败", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "未开启存储权限，请打开设置-应用程序-权限管理页面授权开启",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // 判断微信版本是否支持分享到朋友圈
        if (wxApi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            Toast.makeText(context,
                    "您的微信版本过低，不支持分享到朋友圈",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }



    // 朋友圈支持的版本号为：0x21020001
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    /**
     * Returns null if the file is null or does not exist.
     */
    public String getFileUri(Context context, File file) {
        if (file != null && file.exists()) {
            String authority = context.getPackageName() + ".dc.fileprovider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            // Grant permission to access this Uri to WeChat.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        } else {
            return null;
        }
    }

    /**
     * The uri string is passed to setImagePath and BitmapFactory.decodeFile, so it is treated as a
     * filesystem path.
     */
    public void shareImage( Context context, String uri, String title, String content, boolean isShareTimeLine) {

        ensureWxApi(context);
        if (!checkWeChatAvailable(context)) return;

        sendImageMessage(uri, title, content, isShareTimeLine);
    }


    public void shareWebpage(Context context, String url, String title, String content, Bitmap bitmap, boolean isShareTimeLine) {

        ensureWxApi(context);
        if (!checkWeChatAvailable(context)) return;

        sendWebpageMessage(url, title, content, bitmap, isShareTimeLine);
    }



    // 确保wxApi已经创建
    private void ensureWxApi(Context context) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        }
    }


    private void sendImageMessage(String imageUri, String title, String description, boolean isShareTimeLine) {


        WXImageObject imageObj = new WXImageObject();
        imageObj.setImagePath(imageUri);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;
        msg.title = title;
        msg.description = description;

        Bitmap fileBitmap = BitmapFactory.decodeFile(imageUri);

        // Only the 75x75 thumbnail is needed, so the full decoded bitmap is released at once.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(fileBitmap,75,75,true);
        fileBitmap.recycle();
        // bitmapToJpegBytes also recycles the scaled bitmap.
        msg.thumbData = bitmapToJpegBytes(scaledBitmap, true);
        // Logs the size in whole kilobytes; integer division turns 3000 bytes into 2.
        LLog.logDebug("thumbData: "+ msg.thumbData.length/1024);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = isShareTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        wxApi.sendReq(req);
    }

    private void sendWebpageMessage(String url, String title, String description, Bitmap bitmap, boolean isShareTimeLine) {

        // 初始化一个WXWebpageObject对象，填写分享的网页地址
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;

        // The caller's bitmap is recycled here, so the caller must not use it after this call.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        bitmap.recycle();
        msg.thumbData = bitmapToJpegBytes(scaledBitmap, true);

        LLog.logDebug("thumbData: "+ msg.thumbData.length/1024);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isShareTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }


    /**
     * Compresses at JPEG quality 100 into memory and recycles the input when recycle is true.
     */
    private byte[] bitmapToJpegBytes(@NonNull Bitmap thumb, boolean recycle) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] thumbData = byteArrayOutputStream.toByteArray();

        if (recycle) thumb.recycle();

        try {
            // Closing a ByteArrayOutputStream has no effect, so the catch is only for form.
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thumbData;
    }


    @NonNull
    private String buildTransaction(final String type) {
        // Produces the type followed by the current milliseconds, such as "webpage" plus digits. A
        // null type yields only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
