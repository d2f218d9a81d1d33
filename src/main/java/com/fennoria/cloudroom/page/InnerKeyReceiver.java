/*
 * Turns two kinds of broadcast into one listener callback. A system-dialog close whose reason is
 * recentapps, homekey or assist passes that reason to the listener. ACTION_MAYBE_BACKGROUND passes
 * null instead. Other reasons and actions are ignored, and nothing is forwarded until setListener
 * supplies a non-null listener.
 */
package com.fennoria.cloudroom.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class InnerKeyReceiver extends BroadcastReceiver {
    private static final String TAG = "Receiver";
    private final static String HOME_KEY = "homekey";//home键
    private final static String RECENT_APPS = "recentapps";//最近任务列表
    private final static String ASSIST = "assist";//长按home键

    /**
     * The second action this receiver handles; it reaches the listener as a null argument.
     */
    public static final String ACTION_MAYBE_BACKGROUND = "com.fennoria.garnoren.MAYBE_BACKGROUND";

    private OnInnerKeyReceiverListener listener;

    public void setListener(OnInnerKeyReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            String reason = intent.getStringExtra("reason");
            Log.d(TAG, "reason : " + reason);

            // TextUtils.equals accepts a null reason, so an intent without a "reason" extra
            // matches none of the three and is dropped.
            if (TextUtils.equals(reason, RECENT_APPS) || TextUtils.equals(reason, HOME_KEY) || TextUtils.equals(reason, ASSIST)) {
                if(listener != null) {
                    listener.onKeyAction(reason);
                }
            }
        }
        else if (ACTION_MAYBE_BACKGROUND.equals(action)) {
            if(listener != null) {
                // Null lets the listener tell this possible move to the background apart from the
                // three key reasons.
                listener.onKeyAction(null);
            }
        }
    }

    public interface OnInnerKeyReceiverListener {
        /**
         * 按键响应
         * @param action 按键原因：recentapps(最近任务键)、homekey(Home键)、assist(长按home键)；可能转入后台时为null
         */
        void onKeyAction(String action);
    }
}
