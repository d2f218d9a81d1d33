/*
 * Gives Weex script QR code images, the device id, the IP address, runtime permission requests and
 * a toggle for the window's secure flag. createQRCodeNative caches each QR code as a JPEG in
 * cache_qrc, keyed by content, size and logo choice. requestPermissionNative stores the script
 * callback in mJSCallback and, when some permissions are missing, requests them with
 * REQUEST_CODE_PERMISSION_ALL. onRequestPermissionsResult later uses that callback to report
 * success, or shows a dialog that leads to the settings screen. A logo bitmap is kept and recycled
 * when the activity is destroyed.
 */
package com.fennoria.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.library.utils.FileUtil;
import com.fennoria.library.utils.IDUtil;
import com.fennoria.library.utils.IPUtil;
import com.fennoria.library.utils.ImageHelper;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.library.utils.PathTools;
import com.fennoria.library.utils.QrCodeCreateUtil;
import com.fennoria.library.widget.SingleDialog;
import com.garnoren.bank.R;
import com.garnoren.cbiIntbank.App;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class ToolsWXModule extends WXModule {

    /**
     * Set by requestPermissionNative and read when the permission result arrives; null until the
     * first request.
     */
    private JSCallback mJSCallback;
    /**
     * Maps permission names to the labels shown in the refusal dialog; filled once in the
     * constructor.
     */
    private final Map<String, String> permissionLabels = new HashMap<>();
    private final Context mContext = App.self();

    private Bitmap mLogoBitmap;


    public ToolsWXModule() {
        permissionLabels.put(Manifest.permission.CAMERA, "相机权限");
        permissionLabels.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储权限");
        permissionLabels.put(Manifest.permission.RECORD_AUDIO, "麦克风权限");
        permissionLabels.put(Manifest.permission.READ_CONTACTS, "通讯录权限");
        permissionLabels.put(Manifest.permission.CALL_PHONE, "拨打电话权限");
    }


    private String getPermissionLabel(String key) {
        // Permissions missing from the map, such as location, get the generic label.
        return permissionLabels.get(key) == null ? "所需权限" : permissionLabels.get(key);
    }

    private void showRefuseDialog(final Context context, String msg) {
        // Built as non-cancelable; its callback opens the permission settings for the given
        // context.
        SingleDialog dialog = new SingleDialog.Builder(context).setContent(msg).setCancelable(false).build();
        dialog.setCallback(() -> MPermissionUtil.openPermissionSettings(context));
        dialog.show();
    }

    @JSMethod(uiThread = false)
    public void createQRCodeNative(@NonNull JSONObject options, @NonNull JSCallback callback) {
        String qrContent = options.getString("content");
        int qrSize = options.getIntValue("qrsize");
        boolean withLogo = options.getBooleanValue("withLogo");

        // The key concatenates content, size and logo. For example, "abc", 200 and no logo hash
        // "abc200false". The hash can be negative, so the file name may contain a minus sign.
        String picKey = String.valueOf((qrContent + qrSize + withLogo).hashCode());
        String saveDir = PathTools.getCacheDirPath(mContext, "cache_qrc");
        String picPath = String.format("%1$s%2$s%3$s%4$s", saveDir, "recQr", picKey, ".jpg");

        // On a hit, the cached path is returned and no bitmap is built.
        if (FileUtil.exists(picPath)) {
            callback.invoke(Callback.success(picPath, "二维码已生成"));
            LLog.logInfo("二维码已存在：" + picPath);
            return;
        }

        Bitmap qrBitmap;
        if (withLogo) {
            Bitmap logoBitmap = ImageHelper.decodeRawResourceWithDensity(mContext.getResources(), R.drawable.qr_logo);
            qrBitmap = QrCodeCreateUtil.createQrCodeWithLogo(qrContent, qrSize, logoBitmap);
            // Kept so that onActivityDestroy can recycle it.
            mLogoBitmap = logoBitmap;
        } else {
            qrBitmap = QrCodeCreateUtil.createQrCode(qrContent, qrSize);
        }

        ImageHelper.saveBitmap(qrBitmap, picPath, Bitmap.CompressFormat.JPEG);

        callback.invoke(Callback.success(picPath, "二维码生成成功"));
        LLog.logInfo("二维码生成成功：" + picPath);
    }

    @JSMethod(uiThread = false)
    public String getDeviceIdNative() {
        // Uses the instance context rather than the application context.
        return IDUtil.getDeviceId(mWXSDKInstance.getContext());
    }

    @JSMethod(uiThread = false)
    public String getIpAddressNative() {
        return IPUtil.getIpAddress(true);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mLogoBitmap != null) {
            mLogoBitmap.recycle();
        }
    }

    private static final int REQUEST_CODE_PERMISSION_ALL = 9390;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results that arrive before any requestPermissionNative call are ignored.
        if (mJSCallback == null) return;

        // Results with other request codes are left alone.
        if (requestCode == REQUEST_CODE_PERMISSION_ALL) {
            // Reports success only when MPermissionUtil accepts every grant result.
            if (MPermissionUtil.verifyPermissionResults(grantResults)) {
                LLog.logDebug("权限已申请： " + Arrays.toString(permissions));
                mJSCallback.invoke(Callback.success(null, "权限已申请"));
            } else {
                // The dialog names only the first permission in the result, and the script
                // callback is not invoked on refusal.
                showRefuseDialog(mWXSDKInstance.getContext(), mContext.getString(R.string.lack_target_warning, getPermissionLabel(permissions[0])));
            }
        }
    }

    @JSMethod
    public void requestPermissionNative(@NonNull List<String> permissions, @NonNull JSCallback callback) {
        // Stored before any branch, so a later result is reported to the most recent caller.
        mJSCallback = callback;
        Context context = mWXSDKInstance.getContext();
        String[] ps = permissions.toArray(new String[0]);

        // When all permissions are already granted, the callback fires at once and no system
        // prompt appears.
        if (MPermissionUtil.checkPermissionsGranted(context, ps)) {
            LLog.logDebug("权限已申请： " + Arrays.toString(ps));
            mJSCallback.invoke(Callback.success(null, "权限已申请"));
        } else {
            // Only the denied subset is requested, and the cast requires the instance to run in an
            // Activity.
            List<String> deniedPermissions = MPermissionUtil.getDeniedPermissions((Activity) context, ps);
            ActivityCompat.requestPermissions(((Activity) context), deniedPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSION_ALL);
        }
    }


    @JSMethod(uiThread = true )
    public void setWindowSecureNative(String type) {
        Context context = mWXSDKInstance.getContext();
        // Contexts that are not an Activity are silently ignored.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            // Only the exact string "secure" adds FLAG_SECURE; null, empty or any other value,
            // such as "Secure", clears it.
            if (TextUtils.isEmpty(type) || !TextUtils.equals(type, "secure")) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

}
