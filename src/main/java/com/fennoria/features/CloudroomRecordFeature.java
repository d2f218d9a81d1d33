/*
 * Opens RecordMediaActivity for a user id passed from JavaScript, once camera, microphone, storage
 * and phone-state permissions are granted. It reports the recorded video and image paths back
 * through the JS callback. openRecord stores the callback id, user id, activity and webview in
 * fields and installs the activity-result listener once per instance. beginRecord then either
 * launches the page directly or requests the missing permissions through a one-shot listener that
 * launches it on success. All fields are overwritten on each call, so a result goes to the most
 * recent callback id.
 */
package com.fennoria.features;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.fennoria.cloudroom.page.RecordMediaActivity;
import com.fennoria.library.utils.MPermissionUtil;
import com.garnoren.bank.R;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小e录屏
 *
 */
@Deprecated
public class CloudroomRecordFeature extends StandardFeature {

    private final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    private Activity activity;
    private String CallBackID;
    private String UserID;
    private IWebview pWebview;
    private boolean resultListenerAdded;

    /**
     * Request code passed to startActivityForResult, so the result listener can pick out the
     * recording page's result among all activity results.
     */
    private static final int CODE_RECORD = 10;
    //检查权限
    private static final int CODE_PERMISSION = 11;

    private void activityResult() {
        // One listener serves every call: it reads the current callback id when a result comes.
        if (resultListenerAdded) return;
        // The flag is per instance and never reset, so the listener stays registered for the
        // instance's lifetime.
        resultListenerAdded = true;
        pWebview.obtainFrameView().obtainApp().registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                // 获取触发事件参数信息
                Object[] objects = (Object[]) pArgs;
                // pArgs carries the request code, the result code and the returned Intent, in that
                // order.
                int requestCode = (int) objects[0];
                int resultCode = (int) objects[1];
                Intent data = (Intent) objects[2];

                // 校验请求码和结果码
                if (pEventType == SysEventType.onActivityResult && requestCode == CODE_RECORD
                        && resultCode == Activity.RESULT_OK) {
                    JSONObject object = new JSONObject();
                    try {
                        // Success needs a non-empty video path but only a non-null image path. For
                        // example, video "" gives status 0, while image "" still counts as
                        // success. A cancelled recording is not RESULT_OK and sends no callback at
                        // all.
                        String video = data.getStringExtra("video");
                        String sign = data.getStringExtra("image");
                        if (!TextUtils.isEmpty(video) && null != sign) {
                            object.put("status", 1);
                            object.put("message", "录屏成功");
                            JSONObject payload = new JSONObject();
                            payload.put("videoPath", video);
                            payload.put("signPath", sign);
                            // The payload is nested as a JSON string, not an object, so the JS
                            // side must parse it a second time.
                            object.put("payload", payload.toString());
                        } else {
                            object.put("status", 0);
                            object.put("message", "视频录制失败，请稍后重试。");
                        }
                        JSUtil.execCallback(pWebview, CallBackID, object, JSUtil.OK, false);
                    } catch (Exception e) {
                        // Also covers a RESULT_OK with a null Intent, where getStringExtra throws
                        // a NullPointerException.
                        JSUtil.execCallback(pWebview, CallBackID, "视频录制失败", JSUtil.ERROR, false);
                    }
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onActivityResult);
    }

    private void beginRecord() {
        if (MPermissionUtil.checkPermissionsGranted(activity, permissions)) {
            startRecordPage();
        } else {
            // Installed before the request is made, so the permission result is not missed.
            onRequestPermissionsResult();
            List<String> deniedPermissions = MPermissionUtil.getDeniedPermissions(activity, permissions);
            // Asks only for the permissions still denied, under CODE_PERMISSION.
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), CODE_PERMISSION);
        }
    }

    /**
     * 申请权限回调处理
     */
    private void onRequestPermissionsResult() {
        final IApp app = pWebview.obtainFrameView().obtainApp();
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                if (pEventType == SysEventType.onRequestPermissionsResult) {
                    // 获取触发事件参数信息
                    Object[] objects = (Object[]) pArgs;
                    int requestCode = (int) objects[0];
                    int[] results = (int[]) objects[2];

                    // Results for other request codes are ignored, but the listener is still
                    // removed below.
                    if (requestCode == CODE_PERMISSION) {
                        if (MPermissionUtil.verifyPermissionResults(results)) {
                            startRecordPage();
                        } else {
                            JSUtil.execCallback(pWebview, CallBackID,
                                    activity.getString(R.string.lack_warning),
                                    JSUtil.ERROR, false);
                        }
                    }
                    // One-shot listener: removed after the first permission result it sees.
                    app.unregisterSysEventListener(this, SysEventType.onRequestPermissionsResult);
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onRequestPermissionsResult);
    }

    private void startRecordPage() {
        Intent intent = new Intent(activity, RecordMediaActivity.class);
        // Passes the caller's user id to the recording page under the extra "userId".
        intent.putExtra("userId", UserID);
        activity.startActivityForResult(intent, CODE_RECORD);
    }

    /**
     * 启动录屏
     */
    public void openRecord(IWebview pWebview, JSONArray array) {
        // Expects the arguments as [callbackId, userId]. Missing entries become empty strings.
        CallBackID = array.optString(0);
        UserID = array.optString(1);
        Log.e("cr", "UID: " + UserID);
        activity = pWebview.getActivity();
        this.pWebview = pWebview;
        // The result listener is installed before the page can be launched, so its result is
        // always observed.
        activityResult();
        beginRecord();
    }
}
