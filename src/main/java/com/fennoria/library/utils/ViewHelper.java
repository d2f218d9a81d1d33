/*
 * Small view utilities: setters that show, hide or toggle visibility, a process-wide fast-click
 * guard, and a helper that makes an Activity's status bar transparent with the content laid out
 * beneath it.
 */
package com.fennoria.library.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ViewHelper {

    private static final long FAST_CLICK_INTERVAL = 500L;
    /**
     * sLastClickTime and sClicked are shared by every caller, so a tap on one button can mark a
     * tap on another button as fast.
     */
    private static long sLastClickTime;
    private static boolean sClicked;

    private ViewHelper() {
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void setInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示与隐藏（GONE）之间切换
     */
    public static void toggleVisibility(View view) {
        // INVISIBLE counts as not visible, so toggling it yields VISIBLE.
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * 距上一次点击不足 500ms 时为快速点击（不记录这次点击）
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - sLastClickTime;
        // sClicked keeps the very first call from counting as fast even though sLastClickTime
        // starts at 0. For example, with calls at 1000 and 1300 ms, the second is fast and leaves
        // the stored time at 1000, so a third call at 1600 ms is not fast.
        if (sClicked && elapsed >= 0 && elapsed < FAST_CLICK_INTERVAL) {
            return true;
        }
        sClicked = true;
        sLastClickTime = now;
        return false;
    }

    /**
     * 状态栏透明，内容延伸到状态栏下
     */
    public static void setStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
