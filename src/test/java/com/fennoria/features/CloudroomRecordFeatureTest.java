/*
 * Checks that openRecord, once permissions are granted, starts the recording page for the given
 * user. Finishing that page must answer the JavaScript callback with a status and a message, and a
 * second call must get its own single answer.
 */
package com.fennoria.features;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fennoria.cloudroom.R;
import com.fennoria.cloudroom.page.RecordMediaActivity;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.utils.ViewHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(HostRunner.class)
public class CloudroomRecordFeatureTest {

    @Test
    public void openRecordOpensTheMediaPageForTheUserAndReportsItsResult() throws Exception {
        Host host = Host.open();
        host.call("CloudroomRecordFeature", "openRecord", "[\"cb1\",\"u4\"]");
        host.answerPermissions(true);
        Activity page = host.startPage();
        assertTrue(page instanceof RecordMediaActivity);
        assertEquals("u4", page.getIntent().getStringExtra("userId"));
        ViewHelper.isFastClick(); // no click of an earlier test counts as a fast second click
        // Three seconds give the page time to record and put the next click well past the 500 ms
        // fast-click window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.findViewById(R.id.ar_button_next).performClick();
        host.finishPage(page);

        assertEquals("cb1", host.lastReply().callbackId);
        // The page returns its video but no "image" (signature), which the feature also asks for.
        JSONObject result = (JSONObject) host.lastReply().data;
        assertEquals(0, result.getInt("status"));
        assertEquals("视频录制失败，请稍后重试。", result.getString("message"));

        // A second recording is answered once: the first call's listener ended with its result.
        host.call("CloudroomRecordFeature", "openRecord", "[\"cb2\",\"u4\"]");
        page = host.startPage();
        ViewHelper.isFastClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.findViewById(R.id.ar_button_next).performClick();
        host.finishPage(page);
        // Two replies in all means the second recording was answered once and the first call's
        // listener did not answer it again.
        assertEquals(2, host.replies().size());
    }
}
