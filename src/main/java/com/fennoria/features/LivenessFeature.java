/*
 * Runs face liveness detection. It first fetches a liveness SDK license over the network on a
 * background thread. It then checks camera and storage permissions, opens LivenessActivity and
 * returns the image as Base64, the path and the delta to the JS callback. The worker thread posts
 * MSG_OK or MSG_FAIL to ExecHandler, which continues with the permission check or reports the
 * license failure. Permission and result handling use a one-shot listener and a once-per-instance
 * listener, told apart by CODE_PERMISSION and CODE_LIVENESS. CallBackID is overwritten on each
 * call, so results go to the latest caller.
 */
package com.fennoria.features;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.liveness.LivenessActivity;
import com.fennoria.liveness.util.ConUtil;
import com.garnoren.bank.R;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.Base64;
import io.dcloud.common.util.JSUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人脸识别
 *
 */
@Keep
public class LivenessFeature extends StandardFeature {

    private static final int CODE_LIVENESS = 58;
    private static final int CODE_PERMISSION = 59;
    private final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    private Activity activity;
    private IWebview pIWebview;
    private boolean resultListenerAdded;

    private String CallBackID;

    /**
     * Created when the feature is constructed, so it is bound to that thread's looper. Messages
     * from the license thread are handled there, not on the worker.
     */
    private final ExecHandler mHandler = new ExecHandler(this);

    private static final int MSG_OK = 1;
    private static final int MSG_FAIL = 2;
    /**
     * Static, holding the feature only weakly, so a pending message does not keep the feature
     * reachable.
     */
    private static class ExecHandler extends Handler {
        private final WeakReference<LivenessFeature> featureRef;
        private ExecHandler(LivenessFeature feature) {
            featureRef = new WeakReference<>(feature);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // If the feature has been collected, the message is dropped and the JS side gets no
            // callback.
            if (featureRef.get() == null)
                return;

            LivenessFeature feature = featureRef.get();
            switch (msg.what) {
                case MSG_OK:
                    // License succeeded: proceed to the permission check and then the liveness
                    // page.
                    feature.liveness();
                    break;
                case MSG_FAIL:
                    // A license failure is reported as an OK callback carrying status 0, with true
                    // passed as the last argument, unlike every other callback in this class.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("status", 0);
                        object.put("message", "联网授权失败！请检查网络或咨询服务商");
                        object.put("payload", "");
                        object.put("keepCallback", "false");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSUtil.execCallback(feature.pIWebview, feature.CallBackID, object, JSUtil.OK, true);
                    break;
            }
        }
    }

    /**
     * Called only from the handler after a successful license check, never directly from
     * openLiveness.
     */
    private void liveness() {
        if (MPermissionUtil.checkPermissionsGranted(activity, permissions)) {
            startLiveness();
        } else {
            onRequestPermissionsResult();
            List<String> deniedPermissions = MPermissionUtil.getDeniedPermissions(activity, permissions);
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[0]), CODE_PERMISSION);
        }
    }

    /**
     * The flag is per instance and never reset, so the result listener stays registered for the
     * instance's lifetime.
     */
    private void onActivityResult() {
        // One listener serves every call: it reads the current callback id when a result comes.
        if (resultListenerAdded) return;
        resultListenerAdded = true;
        pIWebview.obtainFrameView().obtainApp().registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                // 获取触发事件参数信息
                Object[] objects = (Object[]) pArgs;
                int requestCode = (int) objects[0];
                int resultCode = (int) objects[1];
                Intent data = (Intent) objects[2];

                // 校验请求码和结果码
                if (pEventType == SysEventType.onActivityResult && requestCode == CODE_LIVENESS
                        && resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject object = new JSONObject();
                        // Success needs a non-empty delta, a non-null path and non-null image
                        // bytes. Otherwise the status is 0, and a cancelled page sends nothing.
                        String delta = data.getStringExtra("delta");
                        String message = data.getStringExtra("result");
                        byte[] bytes = data.getByteArrayExtra("image");
                        String path = data.getStringExtra("path");
                        if (!TextUtils.isEmpty(delta) && null != path && bytes != null) {
                            object.put("status", 1);
                            JSONObject payload = new JSONObject();
                            payload.put("path", path);
                            // The image bytes travel Base64-encoded inside a payload that is
                            // itself nested as a JSON string.
                            payload.put("base64", Base64.encode(bytes));
                            payload.put("delta", delta);
                            object.put("payload", payload.toString());
                        } else {
                            object.put("status", 0);
                        }

                        // Sent for both success and failure. If the "result" extra is null, put
                        // removes the key, so the message is absent.
                        object.put("message", message);
                        object.put("keepCallback", "false");
                        JSUtil.execCallback(pIWebview, CallBackID, object, JSUtil.OK, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Also reached when RESULT_OK comes with a null Intent, through the
                        // NullPointerException.
                        JSUtil.execCallback(pIWebview, CallBackID, "检测失败(解析数据错误)", JSUtil.ERROR, false);
                    }
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onActivityResult);
    }

    private void onRequestPermissionsResult() {
        final IApp app = pIWebview.obtainFrameView().obtainApp();
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType pEventType, Object pArgs) {
                if (pEventType == SysEventType.onRequestPermissionsResult) {
                    // 获取触发事件参数信息
                    Object[] objects = (Object[]) pArgs;
                    int requestCode = (int) objects[0];
                    int[] results = (int[]) objects[2];

                    if (requestCode == CODE_PERMISSION) {
                        if (MPermissionUtil.verifyPermissionResults(results)) {
                            startLiveness();
                        } else {
                            // The permission-denied text is formatted with the camera permission
                            // label as its argument.
                            JSUtil.execCallback(pIWebview, CallBackID,
                                    activity.getString(R.string.lack_target_warning, "相机摄像头权限"),
                                    JSUtil.ERROR, false);
                        }
                    }
                    // One-shot listener: removed after the first permission result, whatever its
                    // request code.
                    app.unregisterSysEventListener(this, SysEventType.onRequestPermissionsResult);
                }
                return false;
            }
        }, ISysEventListener.SysEventType.onRequestPermissionsResult);
    }

    private void startLiveness() {
        Intent intent = new Intent(activity, LivenessActivity.class);
        // Launched under CODE_LIVENESS so the result listener can pick out this page's result.
        activity.startActivityForResult(intent, CODE_LIVENESS);
    }

    /**
     * Expects the callback id as the first argument and reads no other arguments.
     */
    public void openLiveness(IWebview pIWebview, JSONArray array) {
        this.pIWebview = pIWebview;
        activity = pIWebview.getActivity();
        CallBackID = array.optString(0);

        // Computed on the calling thread and captured as final for the worker thread's network
        // request.
        final String licence = ConUtil.getUuid();

        // Keeps the blocking network license request off the calling thread. Its outcome returns
        // only through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(activity);
                LivenessLicenseManager livenessLicenseManager = new LivenessLicenseManager(activity);
                manager.registerLicenseManager(livenessLicenseManager);
                //联网获取授权
                manager.takeLicenseFromNetwork(licence);

                // A cached-license value above zero counts as licensed; zero or less goes to
                // MSG_FAIL.
                if (livenessLicenseManager.checkCachedLicense() > 0) {
                    mHandler.sendEmptyMessage(MSG_OK);
                } else {
                    mHandler.sendEmptyMessage(MSG_FAIL);
                }
            }
        }).start();

        // Registered right after the thread starts. LivenessActivity is launched only later, from
        // the handler's MSG_OK path.
        onActivityResult();
    }
}
