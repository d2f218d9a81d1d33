/*
 * Lets the web page pick files through PDFSearchActivity and returns their paths through a
 * callback. openOtherAppFile stores the callback id, webview and activity in fields, and registers
 * the activity-result listener on its first call only. If storage access is granted it opens the
 * picker directly. Otherwise it requests the missing permissions and opens the picker from a
 * one-shot permission listener. A RESULT_OK result with the picker's request code becomes a JSON
 * reply; other results send nothing.
 */
package com.fennoria.features;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;

import com.fennoria.library.utils.MPermissionUtil;
import com.garnoren.bank.R;
import com.garnoren.cbiIntbank.scanpdf.PDFSearchActivity;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class ScanPdfFilesFeature extends StandardFeature {
    /**
     * Overwritten on each call, so the shared result listener answers whichever call came last.
     */
    private String CallBackID;
    private IWebview pWebview;
    private Activity activity;
    /**
     * Keeps the activity-result listener from being registered more than once.
     */
    private boolean resultListenerAdded;

    /**
     * Distinct request codes let each listener ignore results meant for the other request.
     */
    private static final int CODE_PDF_SEARCH = 1024;
    private static final int CODE_PERMISSION = 1025;
    private final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Only index 0, the callback id, is read from the array.
     */
    public void openOtherAppFile(IWebview pWebview, JSONArray array) {
        CallBackID = array.optString(0);
        activity = pWebview.getActivity();
        this.pWebview = pWebview;

        // Registered before the picker can open, so its result is not missed.
        activityResult();
        beginPdfSearch();
    }

    private void activityResult() {
        // One listener serves every call: it reads the current callback id when a result comes.
        if (resultListenerAdded) return;
        resultListenerAdded = true;
        pWebview.obtainFrameView().obtainApp().registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(ISysEventListener.SysEventType eventType, Object args) {
                // args is read as {requestCode, resultCode, intent} before the event type is
                // checked.
                Object[] arg = (Object[]) args;
                int requestCode = (int) arg[0];
                int resultCode = (int) arg[1];
                Intent intent = (Intent) arg[2];
                if (eventType == ISysEventListener.SysEventType.onActivityResult) {
                    if (requestCode == CODE_PDF_SEARCH && resultCode == Activity.RESULT_OK) {
                        JSONObject result = new JSONObject();
                        try {
                            // Gives status 1 with payload {"files":[...]} as a JSON string when
                            // paths come back, and status 0 when the list is missing or empty.
                            ArrayList<String> paths = intent.getStringArrayListExtra("paths");
                            if (paths != null && !paths.isEmpty()) {
                                result.put("status", 1);
                                result.put("message", "选择文件成功");

                                //  路径
                                JSONObject payload = new JSONObject();
                                payload.put("files", new JSONArray(paths));

                                result.put("payload", payload.toString());
                            } else {
                                result.put("status", 0);
                                result.put("message", "没有找到文件。");
                            }
                            JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, false);
                        } catch (Exception e) {
                            // Any failure, including a null intent, sends a plain error message
                            // instead of the JSON object.
                            JSUtil.execCallback(pWebview, CallBackID, "没有找到文件。", JSUtil.ERROR, false);
                        }
                    }
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onActivityResult);
    }

    // =============================权限申请

    /**
     * 回调结果
     */
    private void onRequestPermissionsResult() {
        // Registers a listener for the next permission result; it unregisters itself on the first
        // such event, whatever its request code.
        IApp app = pWebview.obtainFrameView().obtainApp();
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType eventType, Object args) {
                ISysEventListener.SysEventType onRequestPermissionsResult = ISysEventListener.SysEventType.onRequestPermissionsResult;
                if (eventType == onRequestPermissionsResult) {

                    Object[] arg = (Object[]) args;
                    int requestCode = (int) arg[0];
                    // Index 2 holds the grant results; the permission names at index 1 are not
                    // needed.
                    int[] grantResults = (int[]) arg[2];

                    if (requestCode == CODE_PERMISSION) {
                        if (MPermissionUtil.verifyPermissionResults(grantResults)) {
                            startPdfPage();
                        } else {
                            // A denial ends the call with an error callback, and the picker never
                            // opens.
                            JSUtil.execCallback(pWebview, CallBackID, activity.getString(R.string.lack_warning), JSUtil.ERROR, false);
                        }
                    }
                    app.unregisterSysEventListener(this, onRequestPermissionsResult);
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onRequestPermissionsResult);
    }

    /**
     * 检查权限并打开选择文件。
     */
    private void beginPdfSearch() {
        // 是否拥有存储权限
        if (MPermissionUtil.checkPermissionsGranted(activity, permissions)) {
            // With access already granted the picker opens at once, and no permission listener is
            // registered.
            startPdfPage();
        } else {
            // Registered before the request so the permission result cannot arrive unseen.
            onRequestPermissionsResult();
            // 获取没有授权的权限列表
            List<String> result = MPermissionUtil.getDeniedPermissions(activity, permissions);
            // 申请授权。
            ActivityCompat.requestPermissions(activity, result.toArray(new String[0]), CODE_PERMISSION);
        }
    }

    /**
     * 打开选择文件。
     */
    private void startPdfPage() {
        Intent intent = new Intent(activity, PDFSearchActivity.class);
        // The picker's result comes back with request code 1024 to the listener set up in
        // activityResult.
        activity.startActivityForResult(intent, CODE_PDF_SEARCH);
        // An enter animation of 0 means none, while the current screen fades out.
        activity.overridePendingTransition(0, android.R.anim.fade_out);
    }
}
