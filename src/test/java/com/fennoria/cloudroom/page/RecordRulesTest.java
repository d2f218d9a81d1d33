/*
 * Checks two recording rules on a Robolectric host. The first covers how the headset and
 * system-dialog receivers react to their broadcasts. The second covers pressing home during a
 * recording, which on return must show a stop dialog whose button finishes the page and deletes
 * the recorded file.
 */
package com.fennoria.cloudroom.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.fennoria.cloudroom.R;
import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostRunner.class)
public class RecordRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the broadcast sent when system dialogs close. Its "reason" extra distinguishes home,
     * recents and similar events.
     */
    private static Intent close(String reason) {
        return new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
    }

    @Test
    public void headsetPlugSwitchesTheSpeakerAndHomeKeyReasonsReachTheListener() {
        AudioManager am = app.getSystemService(AudioManager.class);
        HeadsetReceiver headset = new HeadsetReceiver();
        // State 1 means a headset was plugged in, so the speaker must turn off. State 0 turns it
        // back on.
        headset.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(am.isSpeakerphoneOn());
        headset.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(am.isSpeakerphoneOn());
        headset.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG)); // no state: unchanged
        assertTrue(am.isSpeakerphoneOn());

        List<String> got = new ArrayList<>();
        InnerKeyReceiver keys = new InnerKeyReceiver();
        keys.onReceive(app, close("homekey")); // no listener: dropped
        keys.setListener(got::add);
        // Of these reasons only "lock" must be dropped. A null reason is still passed on.
        for (String reason : new String[]{"homekey", "recentapps", "assist", "lock", null}) {
            keys.onReceive(app, close(reason));
        }
        // This action reaches the receiver but must add nothing to the list.
        keys.onReceive(app, new Intent(InnerKeyReceiver.ACTION_MAYBE_BACKGROUND));
        assertEquals(Arrays.asList("homekey", "recentapps", "assist", null), got);
    }

    @Test
    public void homeKeyWhileRecordingShowsTheStopDialogWhichDeletesTheVideo() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<RecordMediaActivity> page = Robolectric.buildActivity(RecordMediaActivity.class,
                new Intent().putExtra("userId", "u5")).setup();
        // After 2.5 s of running the page, exactly one file must sit in the record folder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        File dir = new File(Tools.getRecordDir(app));
        assertEquals(1, dir.list().length);

        // Sending through the app reaches the receivers that the page registered itself, not one
        // built by hand.
        app.sendBroadcast(close("homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving and returning to the page is what brings up the dialog. The extra 600 ms lets
        // any delayed posts run.
        page.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dlg_record_msg),
                ((TextView) dialog.findViewById(com.fennoria.library.R.id.ds_content)).getText().toString());
        // The dialog's button must both finish the page and leave the record folder empty.
        dialog.findViewById(com.fennoria.library.R.id.ds_button).performClick();
        assertTrue(page.get().isFinishing());
        assertEquals(0, dir.list().length);
    }
}
