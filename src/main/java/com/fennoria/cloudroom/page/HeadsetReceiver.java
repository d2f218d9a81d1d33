/*
 * Maps headset plug broadcasts onto the meeting SDK's speaker routing, acting only when the intent
 * carries a "state" extra.
 */
package com.fennoria.cloudroom.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cloudroom.cloudroomvideosdk.CloudroomVideoMeeting;

public class HeadsetReceiver extends BroadcastReceiver {

    private static final String TAG = "Receiver";

    /**
     * Receives intent broadcasts
     *
     * @param context 上下文
     * @param intent  广播意图
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "HeadsetReceiver : " + action);

        if (intent.hasExtra("state")) {
            int state = intent.getIntExtra("state", 0);
            Log.d(TAG, "HeadsetReceiver state:" + state);
            //state -> 0-外放（无耳机），1-耳机
            CloudroomVideoMeeting.getInstance().setSpeakerOut(state != 1);
        }
    }
}
