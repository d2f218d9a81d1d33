/*
 * Follows the pages PageRouteWXModule opens, from the host call to the reply sent when the page is
 * finished. Permission prompts are answered through the host, the page is started, and the main
 * looper is idled by set amounts so delayed starts, timers and page changes run. Clicks then drive
 * the page, and the reply's code, msg and data are read. Files left in the record directory, and
 * the bytes of the signature PNG, are read back to check what was written.
 */
package com.fennoria.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.cloudroom.R;
import com.fennoria.cloudroom.page.HandWriteActivity;
import com.fennoria.cloudroom.page.RecordMediaActivity;
import com.fennoria.cloudroom.page.RecordSignActivity;
import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.utils.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageRouteRecordTest {

    /**
     * Runs main-looper tasks due within ms milliseconds, so delays and timer ticks happen without
     * real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The data of the host's latest reply, as a fastjson object.
     */
    static JSONObject reply(Host host) {
        return (JSONObject) host.lastReply().data;
    }

    /**
     * Names of the files now in the record directory, used to count recordings and tell which
     * remain.
     */
    static List<String> records() {
        return Arrays.asList(new File(Tools.getRecordDir(RuntimeEnvironment.getApplication())).list());
    }

    @Test
    public void mediaRecordingReturnsItsVideoAndBackCancelsAndDeletesIt() throws Exception {
        Host host = Host.open();
        host.call("PageRouteWXModule", "openRecordPageNative", "[\"u1\",\"media\"]");
        // The media type asks for four permissions in one request before any page starts.
        assertEquals(4, shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions.length);
        host.answerPermissions(true);
        Activity page = host.startPage();
        assertTrue(page instanceof RecordMediaActivity);
        // login, meeting, camera and mic: the camera view is bound, the mic toast shown
        assertEquals(View.VISIBLE, page.findViewById(R.id.ar_view_video).getVisibility());
        assertEquals(page.getString(R.string.record_audio_opened), ShadowToast.getTextOfLatestToast());
        assertTrue(records().isEmpty());

        idle(2500); // the mixer starts 2 s after the page is shown
        // Once the mixer has started, exactly one recording file exists.
        assertEquals(1, records().size());
        String tick = text(page, R.id.ar_text_timer);
        ViewHelper.isFastClick(); // no click of an earlier test counts as a fast second click
        idle(1000);
        assertNotEquals(tick, text(page, R.id.ar_text_timer));
        // A second later the timer text has changed and still shows a single-digit second count.
        assertTrue(text(page, R.id.ar_text_timer).matches("录制中 00:0\\d"));

        assertEquals("完成", text(page, R.id.ar_button_next));
        // The next button reads 完成 on this page and ends recording; the reply only arrives once
        // the host finishes the page.
        page.findViewById(R.id.ar_button_next).performClick();
        host.finishPage(page);
        // Code "1" with 录屏已完成！ marks success, and data is the video path.
        assertEquals("1", reply(host).get("code"));
        assertEquals("录屏已完成！", reply(host).get("msg"));
        String video = reply(host).getString("data");
        // record dir + yyyyMMddHHmmss_<meeting id>.mp4
        String dir = Tools.getRecordDir(page);
        assertTrue(dir.endsWith(File.separator));
        // After the directory comes a 14-digit timestamp, an underscore, a numeric id and .mp4.
        assertTrue(video, video.startsWith(dir) && video.substring(dir.length()).matches("\\d{14}_\\d+\\.mp4"));
        assertTrue(new File(video).length() > 0);

        // permissions are granted now: the page opens at once; back cancels and deletes the video
        host.call("PageRouteWXModule", "openRecordPageNative", "[\"u1\",null]");
        page = host.startPage();
        idle(2500);
        // The second recording adds its own file beside the first.
        assertEquals(2, records().size());
        Host.tap(page.findViewById(R.id.title_back));
        host.finishPage(page);
        // Back answers code "0" and 操作取消！, and only the first video remains, so the cancelled
        // recording's file was removed.
        assertEquals("0", reply(host).get("code"));
        assertEquals("操作取消！", reply(host).get("msg"));
        assertEquals(Arrays.asList(new File(video).getName()), records());
    }

    @Test
    public void signRecordingWalksSixPagesAndTheMixerFollows() throws Exception {
        Host host = Host.open();
        host.call("PageRouteWXModule", "openRecordPageNative", "[\"u2\",\"SIGN\"]");
        host.answerPermissions(true);
        Activity page = host.startPage();
        assertTrue(page instanceof RecordSignActivity);
        ViewHelper.isFastClick();
        idle(2500);
        View pre = page.findViewById(R.id.ar_button_pre);
        View next = page.findViewById(R.id.ar_button_next);
        // On the first page the previous button is gone.
        assertEquals(View.GONE, pre.getVisibility());
        pre.performClick(); // clamped to the first page
        // Each step waits 600 ms, longer than ViewHelper's fast-click window, so no click in the
        // sequence is dropped as a repeat.
        idle(600);
        assertEquals(View.GONE, pre.getVisibility());
        // Five next clicks go from page 1 to page 6; before each the button reads 下一页, and after
        // each the previous button is visible.
        for (int i = 1; i < 6; i++) {
            assertEquals("下一页", text(page, R.id.ar_button_next));
            next.performClick();
            idle(600);
            assertEquals(View.VISIBLE, pre.getVisibility());
        }
        // On the sixth page the next button reads 完成.
        assertEquals("完成", text(page, R.id.ar_button_next));
        // Back to page 5, where the button reads 下一页 again, forward to 6, then 完成 finishes.
        pre.performClick();
        idle(600);
        assertEquals("下一页", text(page, R.id.ar_button_next));
        next.performClick();
        idle(600);
        next.performClick();
        host.finishPage(page);
        assertEquals("1", reply(host).get("code"));
        String video = reply(host).getString("data");
        // one mixed layout per page shown: 1 (clamped) 1 2 3 4 5 6 5 6, then the end
        List<String> lines = Files.readAllLines(new File(video).toPath());
        // Nine layout lines plus the end marker.
        assertEquals(10, lines.size());
        assertEquals("end", lines.get(9));
        // Index 0 and 1 are both page 1, 5 and 7 are page 5, 6 and 8 are page 6. Six distinct pic
        // lines mean each page produced its own layout.
        assertEquals(lines.get(0), lines.get(1));
        assertEquals(6, lines.stream().filter(l -> l.contains("pic")).distinct().count());
        assertEquals(lines.get(5), lines.get(7));
        assertEquals(lines.get(6), lines.get(8));
        // Every layout line starts with the 640x1444 size and a pic entry, and ends with the
        // user's video entry and timestamp text.
        assertTrue(lines.get(0).startsWith("640x1444 pic #") && lines.get(0).endsWith("video u2/2, timestamp"));
    }

    @Test
    public void refusedPermissionsShowTheirDialogs() {
        Host host = Host.open();
        host.call("PageRouteWXModule", "openRecordPageNative", "[\"u3\",\"media\"]");
        host.answerPermissions(false);
        shadowOf(host.activity()).getNextStartedActivity(); // the permission request
        // After a refusal no further activity is started, so the record page never opens.
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The host activity shows the lack_warning dialog instead, and no reply is sent.
        assertEquals(host.activity().getString(com.garnoren.bank.R.string.lack_warning), content(dialog));
        assertTrue(dialog.isShowing() && host.replies().isEmpty());

        // the page itself, with the microphone but not the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Built directly with only a userId extra, the page lacks the camera permission. It shows
        // dlg_camera_msg, and that dialog's button finishes the page.
        Activity page = Robolectric.buildActivity(RecordMediaActivity.class, new Intent().putExtra("userId", "u3"))
                .setup().get();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.dlg_camera_msg), content(dialog));
        dialog.findViewById(com.fennoria.library.R.id.ds_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void handWrittenSignatureNeedsAStrokeAndReturnsA960x720Png() throws Exception {
        Host host = Host.open();
        host.call("PageRouteWXModule", "openEsignPageNative");
        Activity page = host.startPage();
        assertTrue(page instanceof HandWriteActivity);
        View commit = page.findViewById(R.id.ahw_button_commit);
        // Committing with nothing drawn only toasts sign_warning.
        commit.performClick();
        assertEquals(page.getString(R.string.sign_warning), ShadowToast.getTextOfLatestToast());

        View pad = page.findViewById(R.id.ahw_sign_view);
        draw(pad);
        // A stroke hides the tip layout; clear empties the pad and brings the tip back, so the
        // next commit is refused again.
        assertEquals(View.GONE, page.findViewById(R.id.ahw_layout_tip).getVisibility());
        page.findViewById(R.id.ahw_button_clear).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ahw_layout_tip).getVisibility());
        // Resetting toasts makes the second warning a fresh toast rather than the one already
        // recorded.
        ShadowToast.reset();
        commit.performClick();
        assertEquals(page.getString(R.string.sign_warning), ShadowToast.getTextOfLatestToast());

        draw(pad);
        commit.performClick();
        // 300 ms of idle lets the commit finish writing before the page is finished.
        idle(300);
        host.finishPage(page);
        assertEquals("1", reply(host).get("code"));
        assertEquals("签字已完成！", reply(host).get("msg"));
        String image = reply(host).getString("data");
        // The file sits directly under the file dir and is named with 17 digits plus .png.
        assertTrue(image.substring(Tools.getFileDir(page).length()).matches("\\d{17}\\.png"));
        ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(new File(image).toPath()));
        // In a PNG file, bytes 1 to 3 spell PNG, and the IHDR width and height are big-endian ints
        // at offsets 16 and 20, which ByteBuffer reads by default.
        assertEquals("PNG 960x720", new String(png.array(), 1, 3) + " " + png.getInt(16) + "x" + png.getInt(20));
    }

    static String content(Dialog dialog) {
        return ((TextView) dialog.findViewById(com.fennoria.library.R.id.ds_content)).getText().toString();
    }

    /**
     * Sends one stroke to the pad: DOWN at the first point, MOVE through the middle two, UP at the
     * last, each 20 ms after the previous one from the current uptime.
     */
    static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        float[][] points = {{20, 20}, {60, 50}, {120, 90}, {180, 60}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0));
        }
    }
}
