/*
 * Lets the user turn on fingerprint quick login. Tapping the icon or the prompt runs fingerprint
 * authentication with a cipher-backed crypto object, and a dialog shows the state reported by each
 * callback. On success the authentication is cancelled, and after 600 ms a digest of the masked
 * account number is posted on EventBus under Constant.HTTP_NO_CONTENT while a loading view shows;
 * a HTTP_SERVER_ERROR event later hides that view. The isAuthenticating and isCancelled flags are
 * shared by the start and cancel methods and AuthCallback. Skipping or pressing back goes on to
 * gesture setup on the FIRST_IN route and otherwise closes through Constant.finishWithNotFound.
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

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MD5Util;
import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.library.utils.ViewHelper;
import com.fennoria.library.widget.SingleDialog;
import com.fennoria.library.widget.SmoothCheckBox;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.quicklogin.config.Constant;
import com.garnoren.cbiIntbank.quicklogin.config.CryptoObjectHelper;
import com.garnoren.cbiIntbank.quicklogin.config.DataCompatHelper;
import com.garnoren.cbiIntbank.quicklogin.config.MessageEvent;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureSetupActivity;

import javax.crypto.Cipher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 指纹设置activity
 */

public class FingerSetupActivity extends BaseCompatActivity {

    /**
     * Intent extra key that carries a GestureSetupActivity.FromRoute name. GestureSetupActivity
     * reads the route with this same key, so changing it affects both screens.
     */
    public static final String FROM_ROUTE_KEY = "key_from_route";

    /**
     * Created fresh for each authenticate call and set back to null by cancelAuth, so a non-null
     * value means the current attempt has not been cancelled yet.
     */
    private CancellationSignal cancellationSignal;

    private FingerprintManagerCompat fingerprintManager;
    private AuthCallback authCallback;
    /**
     * Built once by initCryptoObject and reused by later attempts. It stays null if creation
     * threw, and the next initCryptoObject call tries again.
     */
    private Cipher cipher;
    private CryptoObjectHelper cryptoObjectHelper;

    /**
     * isAuthenticating makes further clicks do nothing until cancelAuth runs. isCancelled tells
     * onAuthenticationError that an error came after our own cancel, so the error is not shown.
     */
    private boolean isAuthenticating = false;
    private boolean isCancelled = false;

    private FingerDialog fingerDialog;
    private String fromRoute;
    /**
     * Holds the delayed success result. Its queue is cleared before each new post and again on
     * destroy.
     */
    private Handler handler = new Handler();

    /**
     * 启动指纹登录提示框
     */
    private void showFingerDialog() {
        fingerDialog = new FingerDialog.Builder(this)
                .setMessage(getString(R.string.finger_touch_id))
                .setButtonText(getString(R.string.cancel))
                .setCancelable(false)
                .build();
        // The dialog cannot be cancelled, so its button is the only way to close it, and that
        // button stops the running authentication.
        fingerDialog.setCallback(() -> cancelAuth());
        fingerDialog.show();
    }

    /**
     * 下一步跳转
     */
    private void goNext() {
        // Only the first-run route continues to gesture setup. The same route is passed along, so
        // that screen also shows its remind checkbox. Every other route just closes.
        if (isFirstIn()) {
            startActivity(new Intent(this, GestureSetupActivity.class)
                    .putExtra(FROM_ROUTE_KEY, fromRoute));
            finish();
            // Called after finish, so the closing screen slides out downward while the next one
            // appears without an enter animation.
            overridePendingTransition(0, R.anim.slide_out_bottom);
        } else {
            Constant.finishWithNotFound(this);
        }
    }

    /**
     * 关闭弹出框
     */
    private void dismissFingerDialog() {
        if (fingerDialog != null) {
            fingerDialog.dismiss();
        }
    }

    /**
     * 初始化控件事件
     */
    private void initViews() {

        Intent intent = getIntent();
        // Null when the extra is absent, and isFirstIn then returns false.
        fromRoute = intent.getStringExtra(FROM_ROUTE_KEY);

        findViewById(R.id.finger_setup_icon).setOnClickListener(this::onIconClick);
        findViewById(R.id.finger_setup_msg).setOnClickListener(this::onMessageClick);
        TextView ignoreView = findViewById(R.id.finger_setup_ignore);
        ignoreView.setText(getString(R.string.setup_ignore));
        ignoreView.setOnClickListener(this::onIgnoreClick);

        // The "don't remind again" checkbox appears only on first run. Each change is written
        // through DataCompatHelper.setSetupRemindIgnored, and tapping the label toggles the box.
        if (isFirstIn()) {
            ViewHelper.show(findViewById(R.id.finger_setup_remind));
            SmoothCheckBox checkBox = findViewById(R.id.finger_setup_remind_checkbox);
            checkBox.setChecked(DataCompatHelper.isSetupRemindIgnored());
            checkBox.setOnCheckedChangeListener((cb, b) -> DataCompatHelper.setSetupRemindIgnored(b));
            findViewById(R.id.finger_setup_remind_text).setOnClickListener(v -> checkBox.toggle());
        } else {
            // Outside first run, the skip button is labelled as a close button instead.
            ignoreView.setText(getString(R.string.setup_closed));
        }
    }

    /**
     * 是否为首次进入
     */
    private boolean isFirstIn() {
        // Compares against the enum constant's name, so the extra must hold exactly the text
        // FIRST_IN.
        return TextUtils.equals(fromRoute, GestureSetupActivity.FromRoute.FIRST_IN.name());
    }

    /**
     * 点击指纹图标
     */
    private void onIconClick(View view) {
        startFingerprintAuth();
    }

    /**
     * 点击启动指纹的提示语
     */
    private void onMessageClick(View view) {
        startFingerprintAuth();
    }

    /**
     * 点击忽略或完成按钮
     */
    private void onIgnoreClick(View view) {
        goNext();
    }

    /**
     * 延时结束后发送指纹设置结果
     */
    private void onKeyCreated(String accountNumbEncoded) {
        notifyKeyResult(accountNumbEncoded);
    }

    /**
     * 退出登录页面
     */
    private void exitToLogin() {
        Constant.finishWithNotFound(this);
    }

    /**
     * 返回键事件
     */
    @Override
    public void onBackPressed() {
        goNext();
    }

    /**
     * 通知指纹设置结果
     */
    private void notifyKeyResult(String accountNumbEncoded) {
        // Posts the digest under Constant.HTTP_NO_CONTENT. This screen itself only reacts to
        // HTTP_SERVER_ERROR, which hides the loading view shown here.
        EventBus.getDefault().post(
                new MessageEvent(Constant.HTTP_NO_CONTENT, accountNumbEncoded));
        showLoading(null);
    }

    /**
     * 初始化指纹识别使用的加密对象
     */
    private void initCryptoObject() {
        try {
            // Both objects are created lazily and kept, so initConfig and every later start share
            // one cipher. createDecryptCipher(true) is called only while cipher is null, and any
            // failure is only printed.
            if (cryptoObjectHelper == null)
                cryptoObjectHelper = new CryptoObjectHelper();

            if (cipher == null) {
                cipher = cryptoObjectHelper.createDecryptCipher(true);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 指纹识别成功后延时通知结果
     */
    private void scheduleKeyCreation() {
        // The digest is computed now, before the delay, so the value posted later is the one
        // Constant.getMaskedAccountNumber returned when authentication succeeded.
        final String accountNumbEncoded = MD5Util.getStringMd5(
                Constant.getMaskedAccountNumber());
        LLog.logDebug("create finger");
        // Clearing earlier posts first means that two successes within 600 ms post only one
        // result.
        handler.removeCallbacksAndMessages(null);
        // During the 600 ms, the dialog keeps showing the success state that was set just before.
        handler.postDelayed(() -> onKeyCreated(accountNumbEncoded), 600);
    }

    /**
     * 显示指纹被锁定的对话框
     */
    private void showLockedDialog() {
        SingleDialog dialog = new SingleDialog.Builder(this).
                setTitle(getString(R.string.finger_failed)).
                setContent(getString(R.string.finger_failed_locked)).
                setCancelable(false).
                build();

        // The locked dialog cannot be cancelled, and its only button leaves the screen through
        // Constant.finishWithNotFound.
        dialog.setCallback(() -> exitToLogin());
        dialog.show();
    }

    /**
     * 显示消息提示框
     */
    private void showErrorDialog(String msg) {

        new SingleDialog.Builder(this).setContent(msg).setCancelable(false).build().show();
    }

    /**
     * 启动指纹识别流程
     */
    private void startFingerprintAuth() {
        if (isAuthenticating) return;

        // A non-empty message from Constant.checkFingerprintStatus means fingerprint can't be used
        // here. The message is shown and nothing starts.
        String msg = Constant.checkFingerprintStatus(this, fingerprintManager);
        if (!TextUtils.isEmpty(msg)) {
            showErrorDialog(msg);
            return;
        }

        if (!MPermissionUtil.checkPermissionsGranted(this,
                new String[]{Manifest.permission.USE_FINGERPRINT})) {
            showErrorDialog(getString(R.string.finger_permission_lack));
            return;
        }

        try {
            // isCancelled is reset so that errors from this attempt reach the dialog, and a new
            // signal is created so that cancelAuth can stop this attempt.
            isAuthenticating = true;
            isCancelled = false;
            cancellationSignal = new CancellationSignal();
            // Retries cipher creation if it failed during initConfig.
            initCryptoObject();
            fingerprintManager.authenticate(
                    new FingerprintManagerCompat.CryptoObject(cipher),
                    0 /* flags */, cancellationSignal, authCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        showFingerDialog();
    }

    /**
     * 取消指纹识别
     */
    private void cancelAuth() {
        // Only the first call after a start cancels the signal and sets isCancelled. Later calls
        // find the signal null and only clear isAuthenticating, so onDestroy can call this even
        // after a success has already cancelled.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            isCancelled = true;
        }
        isAuthenticating = false;
    }

    /**
     * 更新指纹弹窗的提示语和状态
     */
    private void updateDialogState(String msg, int state) {

        // Null until the dialog has been shown once, so callbacks before that change nothing.
        if (fingerDialog != null) {
            fingerDialog.setState(state);
            fingerDialog.setMessage(msg);
        }
    }

    /**
     * 初始化变量
     */
    private void initConfig() {
        // Runs after initViews in onCreate, so the manager and callback exist before any click can
        // start authentication.
        fingerprintManager = FingerprintManagerCompat.from(this);
        authCallback = new AuthCallback();
        initCryptoObject();
    }

    /**
     * Activity 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_setup);

        initViews();
        initConfig();
    }

    /**
     * Activity 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running authentication and drops any pending delayed result, so nothing is
        // posted after the screen has gone.
        cancelAuth();
        dismissFingerDialog();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        LLog.logInfo("Finger setup destroy.");
    }

    /**
     * EventBus 通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // Only HTTP_SERVER_ERROR matters here. It hides the loading view shown by notifyKeyResult,
        // and because success already called cancelAuth, a new click can start again.
        switch (event.getCode()) {

            case Constant.HTTP_SERVER_ERROR:
                dismissLoading();
                break;

            default:
                break;
        }
    }

    /**
     * Inner class, so it reads the activity's flags and updates its dialogs directly.
     */
    private class AuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        /**
         * 指纹识别错误
         */
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);

            LLog.logInfo("errString: " + errString.toString() + ",id: " + errMsgId);

            // Errors that arrive after cancelAuth are ignored, so closing the dialog or succeeding
            // raises no warning.
            if (!isCancelled) {

                // Either lockout code ends the flow: the finger dialog closes and the locked
                // dialog leads out of the screen. Any other error becomes a warning, and
                // finger_verify_failed is used when the system text is empty.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    dismissFingerDialog();
                    showLockedDialog();
                } else {

                    CharSequence msg = TextUtils.isEmpty(errString) ?
                            getString(R.string.finger_verify_failed) :
                            errString;
                    updateDialogState(msg.toString(), FingerDialog.STATE_WARNING);
                }
            }
        }

        /**
         * 指纹识别失败
         */
        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A finger that doesn't match only updates the dialog. The authentication keeps
            // listening, so the user can try again without restarting it.
            updateDialogState(getString(R.string.finger_verify_failed), FingerDialog.STATE_ERROR);
        }

        /**
         * 指纹识别提示
         */
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

            super.onAuthenticationHelp(helpMsgId, helpString);

            LLog.logInfo("helpString: " + helpString.toString() + ",id: " + helpMsgId);

            // An empty help text falls back to the normal prompt; otherwise the system hint is
            // shown in the error state.
            if (TextUtils.isEmpty(helpString)) {
                updateDialogState(getString(R.string.finger_please),
                        FingerDialog.STATE_NORMAL);
            } else {
                updateDialogState(helpString.toString(),
                        FingerDialog.STATE_ERROR);
            }
        }

        /**
         * 指纹识别成功
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            updateDialogState(getString(R.string.finger_verify_success), FingerDialog.STATE_SUCCESS);
            // Cancels before scheduling the result, so that isCancelled is set and the error that
            // follows the cancel cannot overwrite the success state.
            cancelAuth();
            scheduleKeyCreation();
        }
    }
}
