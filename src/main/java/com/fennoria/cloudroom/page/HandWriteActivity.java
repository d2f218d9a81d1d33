/*
 * Lets the user draw a signature in landscape, saves it as a PNG and returns the file path to the
 * caller. The pad listener keeps the signed flag and the hint layout in step, and both the clear
 * and commit buttons act only while signed is true. Commit switches back to portrait, scales the
 * transparent bitmap, saves it under a timestamp name, and after 200 ms returns RESULT_OK with the
 * path in the "image" extra. The title back button and the system back key both finish with
 * RESULT_CANCELED instead.
 */
package com.fennoria.cloudroom.page;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.fennoria.cloudroom.R;
import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.cloudroom.tool.VideoSDKHelper;
import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.ImageHelper;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.ViewHelper;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HandWriteActivity extends BaseCompatActivity {
    private SignaturePad signPad;//签名
    private View tipLayout;//签名提示
    private SimpleDateFormat dateFormat;//日期格式化

    /**
     * Set only by the pad listener; it decides whether clear does anything and whether commit
     * saves or shows a warning.
     */
    private boolean signed = false;//是否有签名

    /**
     * Created in initViews and set to null in onDestroy; it carries the delayed return of the
     * saved image path.
     */
    private Handler handler = null;

    /**
     * Checks for null because tipLayout is assigned only once initViews runs.
     */
    private void setTipVisible(boolean visible) {
        if (tipLayout != null) {
            tipLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 返回空intent并结束
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 返回图片路径并结束
     */
    private void returnImageAndFinish(String imagePathname) {
        Intent intent = new Intent();
        intent.putExtra("image",imagePathname);
        setResult(RESULT_OK, intent);
        finish();
        // Called after finish so that the closing screen slides out to the bottom, with no enter
        // animation (0).
        overridePendingTransition(0,R.anim.slide_out_bottom);
    }

    /**
     * 初始化界面视图
     */
    private void initViews() {
        handler = new Handler();
        // A millisecond pattern with 17 digits, used as the PNG file name, so each commit made in
        // a different millisecond gets its own file.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏
        findViewById(R.id.title_back).setOnClickListener(v -> onTitleBackClick(v));
        ((TextView) findViewById(R.id.title_name)).setText(getString(R.string.title2));
        tipLayout = findViewById(R.id.ahw_layout_tip);
        signPad = findViewById(R.id.ahw_sign_view);
        findViewById(R.id.ahw_button_clear).setOnClickListener(v -> clearSignature(v));
        findViewById(R.id.ahw_button_commit).setOnClickListener(v -> commitSignature(v));
        // onSigned hides the hint and allows commit; onClear shows the hint again and blocks
        // commit.
        signPad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onClear() {
                signed = false;
                setTipVisible(true);
            }

            @Override
            public void onSigned() {
                signed = true;
                setTipVisible(false);
            }
        });
    }

    /**
     * 标题栏>返回
     */
    private void onTitleBackClick(View v) {
        cancelAndFinish();
    }

    private void returnSavedImage(String imagePathname) {
        returnImageAndFinish(imagePathname);
    }

    /**
     * 清除
     */
    private void clearSignature(View v) {
        if (signPad == null) {
            return;
        }
        // An empty pad is left alone, so clearing is a no-op when nothing has been drawn.
        if (signed) {
            signPad.clear();
        }
    }

    /**
     * 提交
     */
    private void commitSignature(View v) {
        if (signed) {
            // Turns the screen back to portrait before the result goes back to the caller.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
            Bitmap srcBitmap = signPad.getTransparentSignatureBitmap(true);
            Bitmap bitmap = ImageHelper.scaleBitmap(srcBitmap, 960, 720, true);
            // The path is the directory from Tools.getFileDir joined directly to the timestamp
            // plus ".png".
            String pathname = Tools.getFileDir(this) + String.format(Locale.getDefault(), "%s.png", dateFormat.format(new Date(System.currentTimeMillis())));

            LLog.logInfo("signPath: " + pathname);
            ImageHelper.saveBitmap(bitmap, pathname, Bitmap.CompressFormat.PNG);

            // The 200 ms delay runs after the save call; onDestroy removes this callback if the
            // activity is destroyed first.
            handler.postDelayed(() -> {
                returnSavedImage(pathname);
            },200);
        } else {
            // Without a signature, only a toast is shown and the activity stays open.
            VideoSDKHelper.getInstance().showToast(getString(R.string.sign_warning));
        }
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_write);
        ViewHelper.setStatusBarTransparent(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes null as the view because clearSignature never reads its argument.
        clearSignature(null);
        // Drops any pending delayed return so it cannot call finish on a destroyed activity; the
        // handler is then set to null.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
