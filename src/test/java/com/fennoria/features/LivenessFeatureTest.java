/*
 * Checks the LivenessFeature plugin. With the licence refused, each openLiveness call answers
 * status 0 without starting the liveness page. A liveness page that times out answers status 0
 * with the timeout message.
 */
package com.fennoria.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.liveness.LivenessActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import io.dcloud.common.util.JSUtil;

@RunWith(HostRunner.class)
public class LivenessFeatureTest {

    /** Opens liveness and waits for the licence thread's answer. */
    private static Host open(Host host) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s in all, draining the main looper each round
        // until a reply beyond the earlier count arrives. If none arrives, it returns anyway.
        int answers = host.replies().size();
        host.call("LivenessFeature", "openLiveness", "[\"cb\"]");
        for (int i = 0; i < 500 && host.replies().size() == answers; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return host;
    }

    @Test
    public void refusedLicenceAnswersStatus0() throws Exception {
        Host host = open(Host.open());
        Host.Reply reply = host.lastReply();
        assertEquals(JSUtil.OK, reply.status);
        JSONObject data = (JSONObject) reply.data;
        assertEquals(0, data.getInt("status"));
        assertEquals("联网授权失败！请检查网络或咨询服务商", data.getString("message"));
        assertNull(host.startPage());
    }

    @Test
    public void pageResultWithoutDeltaAnswersStatus0() throws Exception {
        Host host = open(open(Host.open())); // opened twice, answered once per result
        // The page is started directly for a result, because a refused licence never opens it.
        host.activity().startActivityForResult(new Intent(host.activity(), LivenessActivity.class), 58);
        Activity page = host.startPage();
        // Ten seconds cover all ten one-second countdown ticks, so the page sets its timeout
        // result and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.finishPage(page);
        JSONObject data = (JSONObject) host.lastReply().data;
        assertEquals(0, data.getInt("status"));
        assertEquals("检测超时，请重试", data.getString("message"));
        // Two licence answers plus this page result make three replies.
        assertEquals(3, host.replies().size());
    }
}
