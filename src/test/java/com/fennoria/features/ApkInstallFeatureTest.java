/*
 * Drives the ApkInstallFeature plugin through a test host. A download call asks for storage
 * permission and queues a DownloadManager request into the app's external download folder, with a
 * file name built from the version. The completion broadcast carrying its own id then starts an
 * install view through a file provider. A denied permission answers with an error instead.
 */
package com.fennoria.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.garnoren.bank.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import io.dcloud.common.util.JSUtil;

@RunWith(HostRunner.class)
public class ApkInstallFeatureTest {

    private static File apk(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("download"), name);
    }

    /**
     * Reads the destination of the most recent DownloadManager request.
     */
    private static Uri destination(Host host) {
        DownloadManager dm = (DownloadManager) host.activity().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        return shadowOf(shadow.getRequest(shadow.getRequestCount() - 1)).getDestination();
    }

    @Test
    public void downloadThenInstallThroughProvider() throws Exception {
        Host host = Host.open();
        host.call("ApkInstallFeature", "downloadInstall", "[\"cb\",\"http://example.com/app.apk\",\"3.2.7\"]");
        // Granting the prompt lets the call continue to the download, and the reply then says it
        // is downloading.
        host.answerPermissions(true);
        assertEquals("正在下载!", host.lastReply().data);
        // Version 3.2.7 must produce the versioned release file name.
        File apk = apk("NovaFin_3.2.7_release.apk");
        assertEquals(Uri.fromFile(apk), destination(host));
        // Nothing is really downloaded, so the test writes these bytes at the destination itself.
        byte[] bytes = {'P', 'K', 3, 4};
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The id comes from the feature's static downloadId, so the broadcast matches the download
        // it queued.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
                (long) ReflectionHelpers.getStaticField(ApkInstallFeature.class, "downloadId")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install must point at a content URI from the app's file provider rather than a file
        // URI, and reading it must return the written bytes.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.garnoren.cbiIntbank.dc.fileprovider", install.getData().getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void noVersionGivesPlainName() {
        Host host = Host.open();
        // Granting storage up front means no prompt appears, so no answerPermissions call is
        // needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without a version argument the file takes the plain name.
        host.call("ApkInstallFeature", "downloadInstall", "[\"cb\",\"http://example.com/app.apk\"]");
        assertEquals(Uri.fromFile(apk("NovaFin.apk")), destination(host));
    }

    @Test
    public void deniedPermissionAnswersError() {
        Host host = Host.open();
        host.call("ApkInstallFeature", "downloadInstall", "[\"cb\",\"http://example.com/app.apk\",\"3.2.7\"]");
        // Refusing the prompt must answer with ERROR status and the lack_warning text.
        host.answerPermissions(false);
        assertEquals(JSUtil.ERROR, host.lastReply().status);
        assertEquals(host.activity().getString(R.string.lack_warning), host.lastReply().data);
    }
}
