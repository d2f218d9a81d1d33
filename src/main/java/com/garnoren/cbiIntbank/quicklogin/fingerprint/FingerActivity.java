/*
 * Runs fingerprint quick login. onCreate binds the views and starts authentication after a 500 ms
 * delay. Authentication checks device readiness, permission and key invalidation, then scans with
 * a CryptoObject and shows FingerDialog. AuthCallback updates that dialog; on success the stored
 * finger code is posted on the event bus after a delay, and a loading indicator stays up until a
 * 500 event arrives or the screen is destroyed. Every other exit finishes with a result code
 * posted through Constant, while isAuthenticating and isCancelled coordinate starts, cancels and
 * late error callbacks.
 */
package com.garnoren.cbiIntbank.quicklogin.fingerprint;

import android.Manifest;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.library.widget.ActionSheetDialog;
import com.fennoria.library.widget.ConfirmDialog;
import com.fennoria.library.widget.SingleDialog;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.quicklogin.config.Constant;
import com.garnoren.cbiIntbank.quicklogin.config.CryptoObjectHelper;
import com.garnoren.cbiIntbank.quicklogin.config.DataCompatHelper;
import com.garnoren.cbiIntbank.quicklogin.config.MessageEvent;
import com.garnoren.cbiIntbank.quicklogin.config.OpenType;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureActivity;

import javax.crypto.Cipher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@RequiresApi(23)
public class FingerActivity extends BaseCompatActivity {


    /**
     * True from the moment a scan is requested until cancelAuthentication; it keeps icon taps,
     * message taps and the delayed start from launching a second scan.
     */
    private boolean isAuthenticating = false;
    /**
     * Set when this screen cancels the scan, so the error callback the system sends for that
     * cancellation is ignored; each new scan resets it.
     */
    private boolean isCancelled = false;

    private FingerprintManagerCompat fingerprintManager;
    private CryptoObjectHelper cryptoObjectHelper;
    private Cipher cipher;
    private CancellationSignal cancellationSignal;
    private AuthCallback authCallback;

    private FingerDialog fingerDialog;

    /**
     * Runs the delayed start and the delayed credential post; onDestroy clears both.
     */
    private Handler handler = new Handler();

    private void showFingerDialog() {
        fingerDialog = new FingerDialog.Builder(this)
                .setMessage(getString(R.string.finger_touch_id))
                .setButtonText(getString(R.string.cancel))
                .setCancelable(false)
                .build();
        fingerDialog.setCallback(this::cancelAuthentication);
        fingerDialog.show();
    }

    private void dismissFingerDialog() {
        if (fingerDialog != null) {
            fingerDialog.dismiss();
        }
    }

    /**
     * Without a cipher there is no key to probe, so the key is reported as not invalidated.
     */
    private boolean isKeyInvalidated() {
        if (cipher == null) {
            return false;
        } else {
            return cryptoObjectHelper.isKeyInvalidated(cipher);
        }
    }

    private void bindViews() {
        this.findViewById(R.id.finger_back).setOnClickListener(this::onBackClicked);
        this.findViewById(R.id.finger_more).setOnClickListener(this::onMoreClicked);
        this.findViewById(R.id.finger_icon).setOnClickListener(this::onIconClicked);
        this.findViewById(R.id.finger_msg).setOnClickListener(this::onMsgClicked);

        TextView phone = this.findViewById(R.id.finger_phone);
        phone.setText(Constant.getMaskedPhoneNumber());
    }

    private void onBackClicked(View view) {
        Constant.finishWithNotFound(this);
    }

    private void onMoreClicked(View view) {
        showLoginOptions();
    }

    private void onIconClicked(View view) {
        startAuthentication();
    }

    private void onMsgClicked(View view) {
        startAuthentication();
    }

    // 用户点击了其他验证方式对应的操作
    private void onLoginOptionSelected(int position, String content) {
        // Position 2 exists only when a gesture code is stored (see showLoginOptions). It saves
        // gesture as the login type and opens GestureActivity without posting any code. Positions
        // 0 and 1 finish with 406 for password login and 408 for verification-code login.
        switch (position) {
            case 2: {
                // 选择使用手势登录
                DataCompatHelper.setOpenLoginType(OpenType.GESTURE.name());
                Intent i = new Intent(this, GestureActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(0, R.anim.slide_out_bottom);
                break;
            }
            case 0: {
                // 选择使用账号密码登录
                Constant.finishAndPostCode(this, Constant.HTTP_NOT_ACCEPTABLE);
                break;
            }
            case 1: {
                // 选择使用验证码登录
                Constant.finishAndPostCode(this, Constant.HTTP_REQUEST_TIMEOUT);
                break;
            }
        }
    }

    // 指纹验证失败次数超限后，选择其他方式登录
    private void onFallbackToPassword() {
        // Gives the same result as choosing password login from the options sheet.
        Constant.finishAndPostCode(this, Constant.HTTP_NOT_ACCEPTABLE);
    }

    // 成功读取了指纹，发送保存的指纹凭据
    private void onFingerprintRead(String fingerCode) {
        // The stored credential travels in the event's detail. The loading indicator shown next is
        // hidden only by onMessageEvent or onDestroy.
        EventBus.getDefault()
                .post(new MessageEvent(Constant.HTTP_OK, fingerCode));
        showLoading(getString(R.string.quick_login));
    }

    // 存在手势密码时，额外提供手势登录选项。
    String[] loginOptions = new String[]{"密码登录", "验证码登录"};

    private void showLoginOptions() {
        if (!TextUtils.isEmpty(DataCompatHelper.getGestureCode())) {
            loginOptions = new String[]{"密码登录", "验证码登录", "手势登录"};
        }

        ActionSheetDialog dialog = new ActionSheetDialog.Builder(this)
                .setItems(loginOptions)
                .build();
        dialog.setCallback(this::onLoginOptionSelected);
        dialog.show();
    }


    private void initConfig() {
        fingerprintManager = FingerprintManagerCompat.from(this);
        authCallback = new AuthCallback();
        ensureCryptoObject();

        // If a tap has already started a scan by the time this delayed call runs, the
        // isAuthenticating guard makes it return.
        handler.postDelayed(this::startAuthentication, 500L);
    }

    /**
     * Creates the helper and cipher only when missing, so repeated calls reuse them. Any failure
     * is printed and leaves the field null, and a null cipher makes isKeyInvalidated report false.
     */
    private void ensureCryptoObject() {
        try {
            if (cryptoObjectHelper == null) {
                cryptoObjectHelper = new CryptoObjectHelper();
            }
            if (cipher == null) {
                cipher = cryptoObjectHelper.createDecryptCipher(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls the cipher so the next ensureCryptoObject builds one on a fresh key, then deletes the
     * invalidated key, forgets the stored finger code and re-enables the setup reminder. Finally
     * it sends the user to password login with 406.
     */
    private void onKeyReset() {
        cipher = null;
        cryptoObjectHelper.deleteKey();
        DataCompatHelper.setFingerCode(null);
        DataCompatHelper.setSetupRemindIgnored(false);
        Constant.finishAndPostCode(this, Constant.HTTP_NOT_ACCEPTABLE);
    }

    private void showDataChangedDialog() {
        ConfirmDialog dialog = new ConfirmDialog.Builder(this)
                .setContent(getString(R.string.finger_data_change))
                .setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.finger_else_pwd))
                .setCancelable(false)
                .build();
        // Cancel records the change as ignored for this account, so later starts skip the
        // invalidation check; the positive button resets the key and leaves.
        dialog.setNegativeCallback(DataCompatHelper::setFingerChangeIgnored);
        dialog.setPositiveCallback(this::onKeyReset);
        dialog.show();
    }

    private void showLockedDialog() {
        ConfirmDialog dialog = new ConfirmDialog.Builder(this)
                .setTitle(getString(R.string.finger_failed))
                .setContent(getString(R.string.finger_limit_failed))
                .setNegativeText(getString(R.string.confirm))
                .setPositiveText(getString(R.string.finger_else_pwd))
                .setCancelable(false)
                .build();
        // Confirm only cancels the scan and keeps this screen open; the other button falls back to
        // password login.
        dialog.setNegativeCallback(this::cancelAuthentication);
        dialog.setPositiveCallback(this::onFallbackToPassword);
        dialog.show();
    }

    private void showErrorDialog(String message) {
        SingleDialog dialog = new SingleDialog.Builder(this)
                .setContent(message)
                .setCancelable(false)
                .build();
        dialog.show();
    }

    private void startAuthentication() {
        if (isAuthenticating) {
            return;
        }

        // Android 版本小于 6 时
        // 没有开启屏幕密码锁时
        // 没有添加指纹时
        // 不支持指纹芯片时
        String errString = Constant.checkFingerprintStatus(this, fingerprintManager);
        if (!TextUtils.isEmpty(errString)) {
            showErrorDialog(errString);
            return;
        }

        // 指纹权限没有授权
        if (!MPermissionUtil.checkPermissionsGranted(this, new String[]{Manifest.permission.USE_FINGERPRINT})) {
            showErrorDialog(getString(R.string.finger_permission_lack));
            return;
        }

        // 系统中的指纹发生变化
        if (isKeyInvalidated() && !DataCompatHelper.isFingerChangeIgnored()) {
            showDataChangedDialog();
            return;
        }

        // 开始指纹验证
        try {
            // The flags are set before authenticate, so a tap during the call is refused and an
            // error for this scan is not mistaken for a cancellation. ensureCryptoObject runs
            // again in case an earlier creation failed.
            isAuthenticating = true;
            isCancelled = false;
            cancellationSignal = new CancellationSignal();
            ensureCryptoObject();
            fingerprintManager.authenticate(
                    new FingerprintManagerCompat.CryptoObject(cipher),
                    0,
                    cancellationSignal,
                    authCallback,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        showFingerDialog();
    }

    /**
     * Only a call with a live signal cancels and sets isCancelled, so repeat calls do nothing
     * more. isAuthenticating is cleared on every call, which lets the next tap start a new scan.
     */
    private void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            isCancelled = true;
        }

        isAuthenticating = false;
    }

    private void updateDialogMessage(String message, int state) {
        if (fingerDialog != null) {
            fingerDialog.setState(state);
            fingerDialog.setMessage(message);
        }
    }

    /**
     * Reads the finger code immediately and clears pending handler work such as the initial
     * delayed start. The credential is posted after 600 ms, which comes after FingerDialog's 500
     * ms self-dismiss in the success state.
     */
    private void handleFingerprintSuccess() {
        String fingerCode = DataCompatHelper.getFingerCode();
        LLog.logDebug("read finger.");
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            onFingerprintRead(fingerCode);
        }, 600L);
    }

    @Override
    public void onBackPressed() {
        Constant.finishWithNotFound(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);
        bindViews();
        initConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and pending runnables before the handler is dropped, so no delayed start
        // or credential post runs after destroy.
        dismissLoading();
        cancelAuthentication();
        dismissFingerDialog();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        LLog.logInfo("Finger destroy.");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only a 500 event reacts here, hiding the loading indicator left by onFingerprintRead.
        if (event.getCode() == Constant.HTTP_SERVER_ERROR) {
            dismissLoading();
        }
    }

    /**
     * Turns fingerprint callbacks into dialog updates; errors that arrive after this screen
     * cancelled the scan are dropped.
     */
    private class AuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            LLog.logError("errString: " + errString.toString() + ",id: " + errMsgId);

            // 如果是用户导致的指纹验证被取消，那么过程中直接取消，将不再有任何回应。
            if (!isCancelled) {
                // 特殊的错误
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                    dismissFingerDialog();
                    showLockedDialog();
                } else {
                    CharSequence msg = TextUtils.isEmpty(errString) ? getString(R.string.finger_verify_failed) : errString;
                    updateDialogMessage(msg.toString(), FingerDialog.STATE_WARNING);
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // The finger did not match, but the scan keeps running, so only the text changes.
            updateDialogMessage(getString(R.string.finger_verify_failed), FingerDialog.STATE_ERROR);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            LLog.logInfo("helpString: " + helpString.toString() + ",id: " + helpMsgId);
            // Empty help text shows the normal prompt; otherwise the system hint is shown in the
            // error state.
            if (TextUtils.isEmpty(helpString)) {
                updateDialogMessage(getString(R.string.finger_please), FingerDialog.STATE_NORMAL);
            } else {
                updateDialogMessage(helpString.toString(), FingerDialog.STATE_ERROR);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The order matters. The dialog first enters its success state, which dismisses it
            // after 500 ms. cancelAuthentication then marks the scan cancelled so any trailing
            // error is ignored. Last, the delayed credential post is scheduled.
            updateDialogMessage(getString(R.string.finger_verify_success), FingerDialog.STATE_SUCCESS);
            cancelAuthentication();
            handleFingerprintSuccess();
        }
    }
}
