/*
 * Checks the library's utility helpers against fixed values. These are MD5Util digests, IDUtil's
 * device and unique ids, FileUtil's file time, existence check and size text, and ViewHelper's
 * fast-click window driven by the Robolectric clock.
 */
package com.fennoria.library.utils;

import static org.junit.Assert.*;

import android.app.Application;

import com.fennoria.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

@RunWith(HostRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void md5IsLowerHexOfUtf8() {
        // Expected digests are 32 lowercase hex digits; the non-ASCII input pins down which byte
        // encoding is hashed.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getStringMd5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", MD5Util.getStringMd5("中文"));
    }

    @Test
    public void deviceIdIsStoredAndCached() {
        String id = IDUtil.getDeviceId(app);
        assertTrue(id.matches("[0-9a-f]{32}"));
        // A null context still yields the same id, so the value is cached after the first call
        // with a real context.
        assertEquals(id, IDUtil.getDeviceId(null));
        assertEquals(id, IDUtil.getDeviceId(app));
        // The dashless unique id equals the dashed form with its dashes removed.
        assertEquals(IDUtil.getUniqueId(true), IDUtil.getUniqueId(false).replace("-", ""));
    }

    @Test
    public void fileTimeSortsByTimeAndSizeIsReadable() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        File sep = new File(app.getCacheDir(), "sep.pdf");
        File oct = new File(app.getCacheDir(), "oct.pdf");
        assertTrue(sep.createNewFile() && oct.createNewFile());
        // The two times straddle a month change, so the comparison shows getFileTime's result
        // orders by time, not by day of month.
        sep.setLastModified(f.parse("2023-09-30 23:00").getTime());
        oct.setLastModified(f.parse("2023-10-01 08:00").getTime());
        assertTrue(FileUtil.getFileTime(oct).compareTo(FileUtil.getFileTime(sep)) > 0);
        assertTrue(FileUtil.exists(sep.getPath()));
        assertFalse(FileUtil.exists(sep.getPath() + "x"));
        // Below 1024 the size prints as whole bytes; above, it is divided and given two decimals:
        // 1536 / 1024 = 1.50KB, (5 << 20) / 1048576 = 5.00MB.
        assertEquals("512B", FileUtil.formatFileSize(512));
        assertEquals("1.50KB", FileUtil.formatFileSize(1536));
        assertEquals("5.00MB", FileUtil.formatFileSize(5L << 20));
    }

    @Test
    public void fastClickWithinHalfASecond() {
        // Advancing one second first keeps the first click out of any window. A second immediate
        // click is fast, and one 600 ms later is not.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(ViewHelper.isFastClick());
        assertTrue(ViewHelper.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertFalse(ViewHelper.isFastClick());
    }
}
