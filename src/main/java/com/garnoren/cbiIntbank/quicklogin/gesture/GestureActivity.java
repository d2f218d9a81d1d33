/*
 * Logs the user in with a saved gesture pattern. Each completed pattern is encoded, prefixed with
 * the device id, digested with MD5Util and compared with the code from DataCompatHelper. A match
 * resets the error count and, after 300 ms, posts the code on EventBus under
 * Constant.HTTP_MULTIPLE_CHOICES with a loading view. A mismatch raises a stored error count and
 * shows either the tries left or, at five, a limit dialog. The more menu switches to password or
 * verification-code login through Constant.finishAndPostCode, or to fingerprint login when a
 * finger code is stored and the device check passes.
 */
package com.garnoren.cbiIntbank.quicklogin.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.IDUtil;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MD5Util;
import com.fennoria.library.utils.ViewHelper;
import com.fennoria.library.widget.ActionSheetDialog;
import com.fennoria.library.widget.ConfirmDialog;
import com.fennoria.library.widget.SingleDialog;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.quicklogin.config.Constant;
import com.garnoren.cbiIntbank.quicklogin.config.DataCompatHelper;
import com.garnoren.cbiIntbank.quicklogin.config.MessageEvent;
import com.garnoren.cbiIntbank.quicklogin.config.OpenType;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 手势登录
 */

public class GestureActivity extends BaseCompatActivity {

    private PatternLockView lockView;
    private int errorCount = 0;
    private TextView tipsView;
    /**
     * Replaced by a three-item array in showLoginMenu when fingerprint is usable. Positions map to
     * the cases in onMenuItemSelected, so the order must stay in step with that switch.
     */
    String[] menuItems = new String[]{"密码登录", "验证码登录"};

    // 同一个实例用于延时重置和取消重置
    private final Runnable resetLockRunnable = this::resetLockView;

    /**
     * One resetLockRunnable instance is posted and removed on lockView, so onStarted and onDestroy
     * cancel exactly the clear that was scheduled.
     */
    private PatternLockViewListener lockListener = new PatternLockViewListener() {

        // 开始绘制
        @Override
        public void onStarted() {

            ViewHelper.hide(tipsView);
            // A new stroke cancels any pending reset, so a delayed clear cannot wipe the pattern
            // being drawn now.
            lockView.removeCallbacks(resetLockRunnable);
            // 0: 正常状态
            lockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        }

        // 绘制中
        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        // 绘制完成
        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            onPatternChecked(pattern);
        }

        @Override
        public void onCleared() {
            ViewHelper.hide(tipsView);
            LLog.logDebug("Pattern has been cleared");
        }
    };

    /**
     * 校验绘制的手势
     */
    private void onPatternChecked(@NonNull List<PatternLockView.Dot> pattern) {

        // errorCount is loaded from storage in initViews. Once five failures are saved, every
        // later attempt only shows the limit dialog, even after the screen is reopened.
        if (errorCount >= 5) {
            showLimitDialog();
            lockView.postDelayed(resetLockRunnable, 300);
            return;
        }

        String savedGesCode = DataCompatHelper.getGestureCode();
        // The device id is part of the input, so the result matches the code that
        // GestureSetupActivity.saveGesture builds from the same pattern on the same device id.
        String drawnGesCode = MD5Util.getStringMd5(IDUtil.getDeviceId(this) + encodePattern(pattern));
        if (!TextUtils.equals(savedGesCode, drawnGesCode)) {
            // The count is stored before any dialog shows. Example: with 3 stored failures, a
            // mismatch makes it 4 and the retry dialog shows 1 try left; the next mismatch makes
            // it 5 and the limit dialog appears instead.
            DataCompatHelper.setGestureErrorCount(++errorCount);
            if (errorCount == 5) {
                showLimitDialog();
                lockView.postDelayed(resetLockRunnable, 300);
                return;
            }

            showRetryDialog(5 - errorCount);
            lockView.postDelayed(resetLockRunnable, 300);
        } else {
            errorCount = 0;
            DataCompatHelper.setGestureErrorCount(0);
            // The 300 ms delay leaves the finished pattern visible until onLoginSuccess clears it
            // and posts the code.
            lockView.postDelayed(() -> onLoginSuccess(drawnGesCode), 300);
        }
    }

    /**
     * 手势转换为字符串
     */
    private String encodePattern(List<PatternLockView.Dot> pattern) {

        return PatternLockUtils.patternToString(lockView, pattern);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        findViewById(R.id.ges_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.ges_more).setOnClickListener(this::onMoreClick);

        lockView = findViewById(R.id.ges_lock_view);
        tipsView = findViewById(R.id.ges_tips);
        ((TextView) findViewById(R.id.ges_phone)).setText(Constant.getMaskedPhoneNumber());

        errorCount = DataCompatHelper.getGestureErrorCount();
    }

    /**
     * 手势验证成功
     */
    private void onLoginSuccess(String gestureCode) {
        resetLockView();
        // Posts the digest that matched, so the receiver gets the same value as the stored gesture
        // code.
        EventBus.getDefault().post(new MessageEvent(
                Constant.HTTP_MULTIPLE_CHOICES,
                gestureCode));
        showLoading(getString(R.string.quick_login));
    }

    /**
     * 点击返回
     */
    private void onBackClick(View view) {

        Constant.finishWithNotFound(this);
    }

    /**
     * 点击更多
     */
    private void onMoreClick(View view) {

        showLoginMenu();
    }

    /**
     * 选择更多菜单中的登录方式
     */
    private void onMenuItemSelected(int which, String item) {

        // which is the position in menuItems. Positions 0 and 1 always exist; 2 exists only when
        // showLoginMenu added fingerprint login.
        switch (which) {

            case 0:
                goToPasswordLogin();
                break;

            case 1:
                Constant.finishAndPostCode(this, Constant.HTTP_REQUEST_TIMEOUT);
                break;

            case 2:
                // set next open login
                DataCompatHelper.setOpenLoginType(OpenType.TOUCH_ID.name());
                startActivity(new Intent(this, FingerActivity.class));
                this.finish();

                overridePendingTransition(0, R.anim.slide_out_bottom);
                break;

            default:
                break;
        }
    }

    /**
     * 切换到密码登录
     */
    private void goToPasswordLogin() {
        Constant.finishAndPostCode(this, Constant.HTTP_NOT_ACCEPTABLE);
    }

    /**
     * 更多 dialog
     */
    private void showLoginMenu() {

        // 已设置指纹且设备可用时增加指纹登录
        String fingerCode = DataCompatHelper.getFingerCode();
        // The manager argument is null here, and a null result means checkFingerprintStatus
        // reported no problem. Both a stored finger code and that null result are needed to offer
        // fingerprint login.
        if (!TextUtils.isEmpty(fingerCode) &&
                Constant.checkFingerprintStatus(this, null) == null) {
            // The array is replaced rather than extended, and it keeps three items for the rest of
            // this screen's life.
            menuItems = new String[]{"密码登录", "验证码登录", "指纹登录"};
        }

        ActionSheetDialog dialog = new ActionSheetDialog.Builder(this).
                setItems(menuItems).
                build();

        dialog.setCallback(this::onMenuItemSelected);
        dialog.show();
    }

    /**
     * 重置 lockView 状态
     */
    private void resetLockView() {
        lockView.clearPattern();
    }

    /**
     * 初始化手势控件
     */
    private void setupLockView() {
        // 0: 正常状态
        lockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        // true: 开启以后，绘制手势时候不显示轨迹
        lockView.setInStealthMode(DataCompatHelper.isInStealth());
        lockView.setTactileFeedbackEnabled(true);
        lockView.setInputEnabled(true);
        lockView.addPatternLockListener(lockListener);
    }

    /**
     * 输入错误达到五次
     */
    private void showLimitDialog() {

        ConfirmDialog dialog = new ConfirmDialog.Builder(this).
                setTitle(getString(R.string.gesture_login_error)).
                setContent(getString(R.string.gesture_limit_error)).
                setNegativeText(getString(R.string.confirm)).
                setPositiveText(getString(R.string.gesture_else_pwd)).
                setCancelable(false).
                build();
        // Confirm only clears the pattern. With errorCount still at five, the next attempt reopens
        // this dialog. The positive button goes to password login.
        dialog.setNegativeCallback(this::resetLockView);
        dialog.setPositiveCallback(this::goToPasswordLogin);
        dialog.show();
    }

    /**
     * 显示剩余次数提示框
     */
    private void showRetryDialog(int retry) {

        SingleDialog dialog = new SingleDialog.Builder(this).
                setTitle(getString(R.string.gesture_login_error)).
                setContent(getString(R.string.gesture_retry_error, retry)).
                setCancelable(false).
                build();
        // Closing the retry dialog clears the pattern for the next try; the delayed reset may
        // already have cleared it.
        dialog.setCallback(this::resetLockView);
        dialog.show();
    }

    /**
     * 返回键事件
     */
    @Override
    public void onBackPressed() {

        Constant.finishWithNotFound(this);
    }

    /**
     * Activity 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);

        initViews();
        setupLockView();
    }

    /**
     * 销毁事件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the pending reset keeps a delayed clear from running on a destroyed screen.
        if (lockView != null) {
            lockView.removeCallbacks(resetLockRunnable);
            lockView.removePatternLockListener(lockListener);
        }
    }

    /**
     * EventBus 消息事件通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        switch (event.getCode()) {

            // HTTP_SERVER_ERROR hides the loading view and clears the pattern so another attempt
            // can be drawn. errorCount was already reset when the pattern matched.
            case Constant.HTTP_SERVER_ERROR:
                dismissLoading();
                resetLockView();
                break;
        }
    }
}
