/*
 * Drives the PGKeyboardFeature plugin through host.call with JSON argument arrays, then inspects
 * PassGuardManager, the PassGuard log tag and the host's replies. A complete argument list
 * registers the keyboard silently with no reply, while missing encryption inputs produce one
 * immediate status-false answer.
 */
package com.fennoria.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import cn.passguard.PassGuardManager;
import io.dcloud.common.util.JSUtil;

@RunWith(HostRunner.class)
public class PGKeyboardFeatureTest {

    @Test
    public void keyboardWithKeyIsSetUpBehindRefusedLicence() {
        Host host = Host.open();
        // The argument array ends in a 16-character string; the second test shows that leaving the
        // trailing values out is what makes setup fail.
        host.call("PGKeyboardFeature", "openAESKeyboard",
                "[\"cb\",\"pwd\",false,1,6,false,true,true,\"\",\"\",\"0123456789abcdef\"]");
        PassGuardManager manager = PassGuardManager.c();
        assertTrue(manager.hasPassGuard("pwd"));
        assertFalse(manager.hasKeyBoardShowing());
        // The keyboard is registered under "pwd" but not showing, and the first PassGuard log line
        // must report the refused licence.
        assertTrue(ShadowLog.getLogsForTag("PassGuard").get(0).msg.startsWith("licence refused"));
        assertTrue(host.replies().isEmpty());
    }

    @Test
    public void missingKeysAnswerStatusFalse() throws Exception {
        Host host = Host.open();
        // With only the callback id and field name, the plugin answers once with OK status,
        // keepAlive false, status false and its message.
        host.call("PGKeyboardFeature", "openAESKeyboard", "[\"cb\",\"pwd\"]");
        Host.Reply reply = host.lastReply();
        assertEquals(JSUtil.OK, reply.status);
        assertFalse(reply.keepAlive);
        assertFalse(((JSONObject) reply.data).getBoolean("status"));
        assertEquals("无加密因子", ((JSONObject) reply.data).getString("message"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity().getRequestedOrientation());

        // An argument list that was enough for the AES variant still fails here, with a message
        // naming both missing inputs, and no keyboard is registered under "pin".
        host.call("PGKeyboardFeature", "openRSAAESKeyboard",
                "[\"cb2\",\"pin\",false,1,6,false,true,true,\"\",\"\",\"0123456789abcdef\"]");
        JSONObject data = (JSONObject) host.lastReply().data;
        assertFalse(data.getBoolean("status"));
        assertEquals("无加密因子和RSA加密公钥", data.getString("message"));
        assertFalse(PassGuardManager.c().hasPassGuard("pin"));
    }
}
