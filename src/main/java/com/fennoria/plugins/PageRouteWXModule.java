/*
 * Lets script code open native pages for recording, hand signing and bank card photos, and returns
 * each page's result through a callback. The record and card pages check runtime permissions
 * first; when any are missing, the host activity requests them and onRequestPermissionsResult
 * resumes the matching open. userId, openPageType and mJSCallback are stored before launch because
 * the permission and result handlers run later and read them. Only one callback is held, so a
 * newer call replaces any pending one.
 */
package com.fennoria.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;

import com.fennoria.cloudroom.page.HandWriteActivity;
import com.fennoria.cloudroom.page.RecordMediaActivity;
import com.fennoria.cloudroom.page.RecordSignActivity;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.library.widget.SingleDialog;
import com.garnoren.bank.R;
import com.garnoren.cbiIntbank.cardscan.BankCardViewerActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

@Keep
public class PageRouteWXModule extends WXModule {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the three pages apart by
     * them.
     */
    private static final int CODE_RECORD = 10;
    private static final int CODE_ESIGN = 11;
    private static final int CODE_REGION = 12;
    /**
     * Permission request codes, kept apart from the page codes so that a grant opens the right
     * page.
     */
    private static final int CODE_RECORD_PERMISSION = 20;
    private static final int CODE_REGION_PERMISSION = 21;

    /**
     * Everything the record pages need; only the entries not yet granted are requested.
     */
    private final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * The card photo page needs only the camera and storage.
     */
    private final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission
            .WRITE_EXTERNAL_STORAGE};

    private String userId;
    private String openPageType;

    private JSCallback mJSCallback;

    /**
     * 开启录制页面
     */
    @JSMethod
    public void openRecordPageNative(String userId, String openPageType, JSCallback jsCallback) {
        // Saved now because _openRecordUI may run later from onRequestPermissionsResult.
        this.userId = userId;
        this.openPageType = openPageType;
        this.mJSCallback = jsCallback;

        // 申请权限
        if (MPermissionUtil.checkPermissionsGranted(mWXSDKInstance.getContext(), PERMISSIONS)) {
            // 如果已经授权，则直接执行，否则去申请权限
            _openRecordUI();
        } else {
            // `Permission requests should be made within an activity or fragment`
            Activity context = (Activity) mWXSDKInstance.getContext();
            // The grant result comes back through onRequestPermissionsResult with
            // CODE_RECORD_PERMISSION, which then calls _openRecordUI.
            ActivityCompat.requestPermissions(context,
                    MPermissionUtil.getDeniedPermissions(context, PERMISSIONS)
                            .toArray(new String[0]), CODE_RECORD_PERMISSION);
        }
    }

    /**
     * 执行打开录制页面
     */
    private void _openRecordUI() {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        // Case-insensitive, so "Sign" or "SIGN" opens the sign page; null or any other value opens
        // the media page.
        if ("sign".equalsIgnoreCase(openPageType)) {
            intent.setClass(mWXSDKInstance.getContext(), RecordSignActivity.class);
        } else {
            intent.setClass(mWXSDKInstance.getContext(), RecordMediaActivity.class);
        }
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, CODE_RECORD);
    }

    /**
     * 签字页面
     */
    @JSMethod
    public void openEsignPageNative(JSCallback jsCallback) {
        // Hand signing needs no permission check and opens right away.
        this.mJSCallback = jsCallback;
        Intent intent = new Intent(mWXSDKInstance.getContext(), HandWriteActivity.class);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, CODE_ESIGN);
    }

    /**
     * 银行卡拍照
     */
    @JSMethod
    public void openCardRegionPageNative(JSCallback jsCallback) {
        this.mJSCallback = jsCallback;

        // 申请权限
        if (MPermissionUtil.checkPermissionsGranted(mWXSDKInstance.getContext(), CAMERA_PERMISSIONS)) {
            // 如果已经授权，则直接执行，否则去申请权限
            _openBankCardRegionUI();
        } else {
            // `Permission requests should be made within an activity or fragment`
            Activity context = (Activity) mWXSDKInstance.getContext();
            // The grant result arrives with CODE_REGION_PERMISSION, which leads to
            // _openBankCardRegionUI.
            ActivityCompat.requestPermissions(context,
                    MPermissionUtil.getDeniedPermissions(context, CAMERA_PERMISSIONS)
                            .toArray(new String[0]), CODE_REGION_PERMISSION);
        }
    }

    /**
     * 执行打开银行卡拍照UI
     */
    private void _openBankCardRegionUI() {
        Intent intent = new Intent(mWXSDKInstance.getContext(), BankCardViewerActivity.class);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, CODE_REGION);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // With the callback cleared, later result and permission events return early.
        mJSCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With no stored callback there is no one to answer, so nothing is sent.
        if (mJSCallback == null) {
            return;
        }

        // A cancel of this module's pages is answered before data is read, with code "0" and null
        // data.
        if (resultCode == Activity.RESULT_CANCELED
                && (requestCode == CODE_RECORD || requestCode == CODE_ESIGN || requestCode == CODE_REGION)) {
            mJSCallback.invoke(Callback.failure(null, "操作取消！"));
            return;
        }

        String code;
        switch (requestCode) {
            case CODE_RECORD:
                String videoPath = data.getStringExtra("video");
                // An empty or missing path gives code "0" but keeps the completed message. For
                // example, a null video extra sends code "0" with null data.
                code = !TextUtils.isEmpty(videoPath) ? "1" : "0";
                mJSCallback.invoke(Callback.buildResult(code, videoPath, "录屏已完成！"));
                break;
            case CODE_ESIGN:
                // Same rule as recording, with the path taken from the "image" extra.
                String imagePath = data.getStringExtra("image");
                code = !TextUtils.isEmpty(imagePath) ? "1" : "0";
                mJSCallback.invoke(Callback.buildResult(code, imagePath, "签字已完成！"));
                break;
            case CODE_REGION:
                // Like signing, the card page returns its path under "image".
                String bankPath = data.getStringExtra("image");
                code = !TextUtils.isEmpty(bankPath) ? "1" : "0";
                mJSCallback.invoke(Callback.buildResult(code, bankPath, "银行卡拍照已完成！"));
                break;
            default:
                // Request codes from other pages are only logged and get no reply.
                LLog.logDebug("default requestCode: " + requestCode);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mJSCallback == null) {
            return;
        }
        // If any permission was denied, the dialog below points the user to settings, no page
        // opens and the callback is not invoked.
        if (!MPermissionUtil.verifyPermissionResults(grantResults)) {
            showRefuseDialog(mWXSDKInstance.getContext(),
                    mWXSDKInstance.getContext().getString(R.string.lack_warning));
            return;
        }
        // A grant reopens the page whose open call asked for it.
        if (requestCode == CODE_RECORD_PERMISSION) {
            _openRecordUI();
            return;
        }
        if (requestCode == CODE_REGION_PERMISSION) {
            _openBankCardRegionUI();
            return;
        }
    }

    private void showRefuseDialog(Context context, String refuseReason) {
        // Built with setCancelable(false) and a callback that opens the permission settings screen
        // through MPermissionUtil.
        SingleDialog dialog = new SingleDialog.Builder(context)
                .setContent(refuseReason)
                .setCancelable(false)
                .build();

        dialog.setCallback(() -> MPermissionUtil.openPermissionSettings(context));

        dialog.show();
    }

}
