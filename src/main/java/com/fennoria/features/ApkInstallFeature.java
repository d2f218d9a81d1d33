/*
 * Downloads an APK from a URL supplied by the JavaScript side and opens the system package
 * installer once the download completes. downloadInstall stores the webview, callback id, URL and
 * version, then derives the file name. It then either starts the download at once or first
 * requests storage permissions and continues from a one-shot permission listener. startDownload
 * queues the request with DownloadManager and records the returned id. The static receiver matches
 * completion broadcasts against that id and calls installApk. The file name and download id are
 * static because the static receiver has no feature instance to read from.
 */
package com.fennoria.features;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fennoria.library.utils.MPermissionUtil;
import com.garnoren.bank.R;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

/**
 * apk下载安装
 *
 */
@Deprecated
public class ApkInstallFeature extends StandardFeature {

    /**
     * Storage permissions that must all be granted before the download is queued; only the denied
     * subset is requested.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Shared by startDownload, where the file is saved, and installApk, where it is looked up.
     * Each downloadInstall call overwrites it, so the latest call wins.
     */
    private static String apkName;
    /**
     * Holds 0 until the first enqueue; afterwards it holds the id of the most recently queued
     * download only.
     */
    private static long downloadId;
    private Activity activity;
    private IWebview pWebview;
    private String url;
    private String ver;
    private String CallBackID;

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }

    public static class UpdateProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the completion of the download this class queued last. A broadcast
            // without the id extra yields -1 here, and other downloads are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                installApk(context);
            }
        }
    }

    /**
     * 生成APK名字
     */
    private String generateApkName(String version) {
        // Example: version "2.1.0" gives "NovaFin_2.1.0_release.apk", while an empty version
        // (optString returns "" when the argument is missing) gives "NovaFin.apk".
        return TextUtils.isEmpty(version) ? "NovaFin.apk" : "NovaFin_" + version + "_release.apk";
    }

    private static void installApk(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null)
            return;

        // Must use the same "download" subdirectory and name that startDownload passes to
        // setDestinationInExternalFilesDir. If the file is absent, nothing is shown and no
        // callback is sent.
        File file = new File(context.getExternalFilesDir("download"), apkName);
        if (!file.exists()) return;

        Intent intent = new Intent("android.intent.action.VIEW");
        // Required because the context may be the receiver's context rather than an Activity, and
        // starting an activity from a non-activity context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, context.getPackageName() + ".dc.fileprovider", file);
            // Lets the installer read the content URI without holding storage permission itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 申请权限回调处理
     */
    private void onRequestPermissionsResult() {
        // Registered before requestPermissions is called, so the result cannot arrive before
        // anyone is listening.
        final IApp app = pWebview.obtainFrameView().obtainApp();
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                if (pEventType == SysEventType.onRequestPermissionsResult) {
                    Object[] objects = (Object[]) pArgs;
                    int requestCode = (int) objects[0];
                    int[] results = (int[]) objects[2];

                    // 1000 is the request code passed to requestPermissions in downloadInstall.
                    if (requestCode == 1000) {
                        if (MPermissionUtil.verifyPermissionResults(results)) {
                            startDownload();
                        } else {
                            JSUtil.execCallback(pWebview, CallBackID,
                                    activity.getString(R.string.lack_warning),
                                    JSUtil.ERROR, false);
                        }
                    }
                    // Removed after the first permission result of any request code, so each
                    // permission request gets its own one-shot listener.
                    app.unregisterSysEventListener(this, SysEventType.onRequestPermissionsResult);
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onRequestPermissionsResult);
    }

    private void startDownload() {
        // The DownloadManager.Request constructor throws IllegalArgumentException unless the URI
        // scheme is http or https, which includes an empty URL.
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //设置文件保存到那哪里
        request.setDestinationInExternalFilesDir(activity, "download", apkName);
        request.setDescription(TextUtils.isEmpty(ver) ? "NovaFin新版本下载" : "NovaFin新版本(" + ver + ")下载");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        //允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner();
        //在系统下载管理界面中可见
        request.setVisibleInDownloadsUi(true);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            JSUtil.execCallback(pWebview, CallBackID, "下载失败!", JSUtil.ERROR, false);
            return;
        }
        //将下载请求加入下载队列，加入下载队列后会给该任务返回一个long型的id，
        //通过该id可以取消任务，重启任务等等，返回id
        downloadId = manager.enqueue(request);
        // Success here only means the download was queued; installation starts later from the
        // receiver.
        JSUtil.execCallback(pWebview, CallBackID, "正在下载!", JSUtil.OK, false);
    }

    /**
     * Expects the arguments as [callbackId, url, version]. Missing entries become empty strings.
     */
    public void downloadInstall(IWebview pWebview, JSONArray array) {
        this.pWebview = pWebview;
        activity = pWebview.getActivity();
        CallBackID = array.optString(0);
        url = array.optString(1);
        ver = array.optString(2);
        // Computed before any permission request, because both startDownload and installApk read
        // the static name.
        apkName = generateApkName(ver);
        if (MPermissionUtil.checkPermissionsGranted(activity, permissions)) {
            startDownload();
        } else {
            onRequestPermissionsResult();
            List<String> deniedPermissions = MPermissionUtil.getDeniedPermissions(activity, permissions);
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), 1000);
        }
    }

}
