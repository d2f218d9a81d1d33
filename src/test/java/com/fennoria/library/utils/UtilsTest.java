package com.fennoria.library.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.fennoria.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(HostRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeKeepsValuesUntilRemovedOrCleared() {
        StoreUtil.putString("s", "v");
        StoreUtil.putBoolean("b", true);
        StoreUtil.putInt("i", 3);
        assertEquals("v", StoreUtil.getString("s", null));
        assertTrue(StoreUtil.getBoolean("b", false));
        assertEquals(3, StoreUtil.getInt("i", 0));
        StoreUtil.remove("s");
        assertNull(StoreUtil.getString("s", null));
        assertEquals(3, StoreUtil.getInt("i", 0));
        StoreUtil.clearStore();
        assertFalse(StoreUtil.getBoolean("b", false));
        assertEquals(0, StoreUtil.getInt("i", 0));
    }

    @Test
    public void md5IsLowerHexOfUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getStringMd5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", MD5Util.getStringMd5("中文"));
    }

    @Test
    public void deviceIdIsStoredAndCached() {
        String id = IDUtil.getDeviceId(app);
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, IDUtil.getDeviceId(null));
        assertEquals(id, IDUtil.getDeviceId(app));
        assertEquals(IDUtil.getUniqueId(true), IDUtil.getUniqueId(false).replace("-", ""));
    }

    @Test
    public void fileTimeSortsByTimeAndSizeIsReadable() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        File sep = new File(app.getCacheDir(), "sep.pdf");
        File oct = new File(app.getCacheDir(), "oct.pdf");
        assertTrue(sep.createNewFile() && oct.createNewFile());
        sep.setLastModified(f.parse("2023-09-30 23:00").getTime());
        oct.setLastModified(f.parse("2023-10-01 08:00").getTime());
        assertTrue(FileUtil.getFileTime(oct).compareTo(FileUtil.getFileTime(sep)) > 0);
        assertTrue(FileUtil.exists(sep.getPath()));
        assertFalse(FileUtil.exists(sep.getPath() + "x"));
        assertEquals("512B", FileUtil.formatFileSize(512));
        assertEquals("1.50KB", FileUtil.formatFileSize(1536));
        assertEquals("5.00MB", FileUtil.formatFileSize(5L << 20));
    }

    @Test
    public void cacheDirPathIsACreatedFolderToAppendTo() {
        String dir = PathTools.getCacheDirPath(app, "cache_x");
        assertTrue(dir.endsWith(File.separator));
        assertTrue(new File(dir).isDirectory());
    }

    @Test
    public void permissionsAndTheirResults() {
        String[] ps = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(MPermissionUtil.checkPermissionsGranted(app, ps));
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), MPermissionUtil.getDeniedPermissions(app, ps));
        shadowOf(app).grantPermissions(ps);
        assertTrue(MPermissionUtil.checkPermissionsGranted(app, ps));

        assertTrue(MPermissionUtil.verifyPermissionResults(new int[]{0, 0}));
        assertFalse(MPermissionUtil.verifyPermissionResults(new int[]{0, -1}));
        assertFalse(MPermissionUtil.verifyPermissionResults(new int[0]));

        MPermissionUtil.openPermissionSettings(app);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
    }

    @Test
    public void fastClickWithinHalfASecond() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(ViewHelper.isFastClick());
        assertTrue(ViewHelper.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertFalse(ViewHelper.isFastClick());
    }
}
