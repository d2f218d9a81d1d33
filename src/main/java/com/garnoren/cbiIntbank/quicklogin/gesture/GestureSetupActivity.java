/*
 * Records a new gesture pattern. The user draws at least four dots and then the same pattern
 * again. When both encodings match, the device id plus the pattern is digested with MD5Util and,
 * after 300 ms, posted on EventBus under Constant.HTTP_NOT_MODIFIED with a loading view. drawCount
 * and firstPattern carry the first drawing between the two steps, and resetSetup clears both when
 * a HTTP_SERVER_ERROR event arrives. The route extra, read with FingerSetupActivity's key, decides
 * whether the first-run remind checkbox shows.
 */
package com.garnoren.cbiIntbank.quicklogin.gesture;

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
import com.fennoria.library.widget.SmoothCheckBox;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.quicklogin.config.Constant;
import com.garnoren.cbiIntbank.quicklogin.config.DataCompatHelper;
import com.garnoren.cbiIntbank.quicklogin.config.MessageEvent;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerSetupActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 手势设置
 */

public class GestureSetupActivity extends BaseCompatActivity {

    /**
     * Routes travel as strings under FingerSetupActivity.FROM_ROUTE_KEY and are compared by
     * name(), so renaming a constant changes the extra value expected. Only FIRST_IN is tested
     * here.
     */
    public enum FromRoute {
        FIRST_IN,
        FIRST_SETUP_IN,
        SETUP_IN
    }

    private PatternLockView lockView;
    /**
     * Zero with a null firstPattern means the first drawing is awaited. After it, firstPattern
     * holds that encoding and drawCount is 1.
     */
    private int drawCount = 0;
    private String firstPattern;

    private TextView tipsView;
    private String fromRoute;

    // 同一个实例用于延时清除和取消清除
    private final Runnable clearPatternRunnable = () -> lockView.clearPattern();

    /**
     * One clearPatternRunnable instance is posted and removed on lockView, so a new stroke or
     * onDestroy cancels exactly the pending clear.
     */
    private PatternLockViewListener lockListener = new PatternLockViewListener() {
        // 开始绘制
        @Override
        public void onStarted() {

            //Set pattern in correct mode
            lockView.removeCallbacks(clearPatternRunnable);
            // The pending clear was removed just above so it cannot wipe this stroke, and the mode
            // goes back from WRONG to CORRECT.
            lockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        }

        // 绘制中
        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {

        }

        // 绘制完成
        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {

            onPatternDrawn(pattern);
        }

        @Override
        public void onCleared() {
            // Restores the first-step prompt in the normal tip colour whenever the pattern is
            // cleared.
            showTips(getString(R.string.gesture_msg));
            LLog.logDebug("Pattern has been cleared");
        }
    };

    /**
     * 处理绘制完成的手势，需两次绘制一致
     */
    private void onPatternDrawn(@NonNull List<PatternLockView.Dot> pattern) {
        // Example: a 3-dot pattern is rejected here before any state changes, so on the second
        // step firstPattern is kept and the user just redraws.
        if (pattern.size() < 4) {
            showErrorTips(getString(R.string.gesture_least));
            // 2: 错误状态
            lockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            lockView.postDelayed(clearPatternRunnable, 300);
            return;
        }

        // The first drawing's encoding is kept in memory only, and the view clears after 300 ms to
        // invite the second drawing.
        if (drawCount <= 0 || TextUtils.isEmpty(firstPattern)) {
            showTips(getString(R.string.gesture_msg2));
            lockView.postDelayed(clearPatternRunnable, 300);
            firstPattern = encodePattern(pattern);
            LLog.logDebug("first draw");
            ++drawCount;
        } else {
            String encodedPattern = encodePattern(pattern);
            // A mismatch keeps firstPattern, so only the second drawing has to be retried.
            if (!TextUtils.equals(encodedPattern, firstPattern)) {
                showErrorTips(getString(R.string.gesture_diff));
                lockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                lockView.postDelayed(clearPatternRunnable, 300);
            } else {
                LLog.logInfo("draw same gesture...");
                saveGesture(encodedPattern);
            }
        }
    }

    /**
     * 保存手势
     */
    private void saveGesture(String encodedPattern) {
        // Uses the same formula as GestureActivity's check, device id followed by the encoded
        // pattern, so the saved code matches only on the same device id.
        final String pinToSave = MD5Util.getStringMd5(IDUtil.getDeviceId(this) + encodedPattern);
        LLog.logDebug("draw gesture");
        showTips(getString(R.string.gesture_success));
        // onSaveSuccess posts the code after 300 ms, and the view is not cleared before then.
        lockView.postDelayed(() -> onSaveSuccess(pinToSave), 300);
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

        // Read with FingerSetupActivity's key, because that screen forwards its route here.
        fromRoute = getIntent().getStringExtra(FingerSetupActivity.FROM_ROUTE_KEY);

        lockView = findViewById(R.id.setup_ges_view);
        tipsView = findViewById(R.id.setup_ges_tips);
        showTips(getString(R.string.gesture_msg));
        TextView ignoreView = findViewById(R.id.setup_ges_ignore);
        ignoreView.setText(getString(R.string.setup_ignore));
        ignoreView.setOnClickListener(this::onIgnoreClick);

        if (isFirstIn()) {
            ViewHelper.show(findViewById(R.id.setup_ges_remind));
            SmoothCheckBox checkBox = findViewById(R.id.setup_ges_remind_checkbox);
            checkBox.setChecked(DataCompatHelper.isSetupRemindIgnored());
            checkBox.setOnCheckedChangeListener((cb, b) -> DataCompatHelper.setSetupRemindIgnored(b));
            findViewById(R.id.setup_ges_remind_text).setOnClickListener(v -> checkBox.toggle());
        } else {
            ignoreView.setText(getString(R.string.setup_closed));
        }
    }

    /**
     * 是否为首次进入
     */
    private boolean isFirstIn() {
        return TextUtils.equals(fromRoute, GestureSetupActivity.FromRoute.FIRST_IN.name());
    }

    /**
     * 手势设置成功
     */
    private void onSaveSuccess(String gestureCode) {

        // Only the view is cleared; drawCount and firstPattern are reset by resetSetup when
        // HTTP_SERVER_ERROR arrives.
        lockView.clearPattern();
        EventBus.getDefault().post(
                new MessageEvent(Constant.HTTP_NOT_MODIFIED, gestureCode));
        showLoading(null);
    }

    /**
     * 点击忽略或关闭
     */
    private void onIgnoreClick(View view) {

        // Skip and back both leave through Constant.finishWithNotFound; this screen has no next
        // step.
        Constant.finishWithNotFound(this);
    }

    /**
     * 返回键事件
     */
    @Override
    public void onBackPressed() {

        Constant.finishWithNotFound(this);
    }

    /**
     * 重置手势设置状态
     */
    private void resetSetup() {
        // Goes back to the first step after a server error, so both drawings must be made again.
        showTips(getString(R.string.gesture_msg));
        lockView.clearPattern();
        drawCount = 0;
        firstPattern = null;
    }

    /**
     * Activity 初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_setup);

        initViews();
        setupLockView();
    }

    /**
     * Activity 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (lockView != null) {
            // Removing the pending clear keeps it from running on a destroyed screen.
            lockView.removeCallbacks(clearPatternRunnable);
            lockView.removePatternLockListener(lockListener);
        }
    }

    /**
     * 设置手势参数
     */
    private void setupLockView() {
        lockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        // Stealth mode comes from DataCompatHelper.isInStealth, the same setting GestureActivity
        // uses.
        lockView.setInStealthMode(DataCompatHelper.isInStealth());
        lockView.setTactileFeedbackEnabled(true);
        lockView.setInputEnabled(true);
        lockView.addPatternLockListener(lockListener);
    }

    /**
     * EventBus messageEvent 消息通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        switch (event.getCode()) {

            case Constant.HTTP_SERVER_ERROR:
                dismissLoading();
                resetSetup();
                break;
        }
    }

    /**
     * 显示提示
     */
    private void showTips(String msg) {

        // showTips and showErrorTips differ only in text colour. onCleared calls showTips, so an
        // error tip stays until the next clear.
        tipsView.setTextColor(0xFFAEB5C2);
        tipsView.setText(msg);
    }

    /**
     * 显示错误提示
     */
    private void showErrorTips(String msg) {

        tipsView.setTextColor(0xFFE02020);
        tipsView.setText(msg);
    }
}
