/*
 * Counts down TIMEOUT seconds on a progress bar with one tick per second on the main-thread
 * handler. When the count reaches zero, it returns RESULT_OK with a timeout message under "result"
 * and finishes.
 */
package com.fennoria.liveness;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fennoria.liveness.view.CircleProgressBar;

/**
 * 活体检测页：检测引擎随授权提供，倒计时结束仍未通过则以超时返回
 */
public class LivenessActivity extends Activity {

    private static final int TIMEOUT = 10;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CircleProgressBar progressBar;
    private int remain = TIMEOUT;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The pre-decrement means the first tick, one second after onCreate, shows 9. The
            // tenth tick shows 0 and ends the page.
            progressBar.setProgress(--remain);
            if (remain > 0) {
                handler.postDelayed(this, 1000);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("result", getString(R.string.liveness_timeout)));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveness);
        progressBar = findViewById(R.id.liveness_progress);
        progressBar.setMax(TIMEOUT);
        progressBar.setProgress(TIMEOUT);
        handler.postDelayed(tick, 1000);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tick stops a callback from touching the views or result of a
        // destroyed page.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
