/*
 * Checks what App sets up at start-up, using the application Robolectric built for the run. App
 * registers itself as App.self(), gives the video SDK its save path with logging off, makes
 * StoreUtil usable, installs one EventBus index and logs the device id under the tag LLog. The SDK
 * log file only appears after logging is switched on, which shows the SDK started with it closed.
 */
package com.garnoren.cbiIntbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloudroom.cloudroomvideosdk.CloudroomVideoSDK;
import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.utils.StoreUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(HostRunner.class)
public class AppTest {

    @Test
    public void appStartSetsUpSdkStoreEventBusAndLogsDeviceId() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(app, App.self());

        // The SDK got its save path with the log off: nothing logged until the log is opened.
        File log = new File(Tools.getSdkSavePath(app), "CloudroomVideoSDK.log");
        // Any SDK call made while logging is closed leaves no log file; the file appears only
        // after setLogOpen(true) and another call.
        CloudroomVideoSDK.getInstance().setServerAddr("a");
        assertFalse(log.exists());
        CloudroomVideoSDK.getInstance().setLogOpen(true);
        CloudroomVideoSDK.getInstance().setServerAddr("b");
        assertTrue(log.exists());

        StoreUtil.putString("k", "v");
        assertEquals("v", StoreUtil.getString("k", null));

        // The default bus's description reports one subscriber index, so App added exactly one.
        assertTrue(EventBus.getDefault().toString().contains("indexCount=1"));

        // The id the module returns must equal the one App logged at start-up.
        Object id = Host.open().call("ToolsWXModule", "getDeviceIdNative");
        assertTrue(((String) id).length() > 0);
        assertTrue(ShadowLog.getLogsForTag("LLog").stream().anyMatch(l -> l.msg.equals("deviceID: " + id)));
    }
}
