/*
 * Exercises ShareWayWXModule's share and poster methods against packages installed in the shadow
 * package manager. install registers both target packages and gives the WeChat package a signature
 * taken from the SDK's own class bytes plus an SDK version in its metadata. share calls a method
 * with a JSON options object and returns the next started activity. Its extras are turned back
 * into an SDK request or read directly. The poster tests read the generated JPEG and decode its QR
 * code with helpers from ToolsWXModuleTest.
 */
package com.fennoria.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareWayWXModuleTest {

    private final Host host = Host.open();
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the first test's folders in a static cache: each test has new ones. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static map, so it is read by reflection with a null instance and
        // cleared.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** WeChat (with the certificate the served SDK checks for, read from the SDK) and QQ. */
    private void install(int weChatApi) throws Exception {
        // Reads the SDK class file as ISO-8859-1, so each byte becomes one char, and finds a long
        // lowercase hex run with a fixed prefix; that run becomes the package signature.
        Matcher cert = Pattern.compile("308202[0-9a-f]{200,}").matcher(new String(WXAPIFactory.class
                .getResourceAsStream("WXApiImplComm.class").readAllBytes(), "ISO-8859-1"));
        assertTrue(cert.find());
        install("com.tencent.mobileqq");
        PackageInfo wx = install("com.tencent.mm");
        wx.signatures = new Signature[]{new Signature(cert.group())};
        wx.applicationInfo.metaData = new Bundle();
        // The SDK version the module reads from the package's metadata; the tests pass different
        // values to reach the accepted and refused paths.
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", weChatApi);
        shadowOf(app.getPackageManager()).installPackage(wx);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PackageInfo install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Fixed url, title and description plus the caller's extra fields, which must begin with a
     * comma. Returns null when nothing was started.
     */
    private Intent share(String method, String type, String extra) {
        host.call("ShareWayWXModule", method, "{\"type\":\"" + type + "\",\"url\":\"https://b.example/w\","
                + "\"title\":\"标题\",\"description\":\"描述\"" + extra + "}");
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    /**
     * Red channel at (5,5) of the decoded image, telling the red icon, 255, from the bundled logo,
     * about 0x19.
     */
    private static int red(byte[] image) {
        return Color.red(BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(5, 5));
    }

    @Test
    public void shareWebPageNative_reachesWeChatSdkAndQQ() throws Exception {
        install(0x28000000);
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 20 × 20 solid red PNG, Base64 without line breaks, passed as the icon option for the
        // friends share only.
        String icon = ",\"icon\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"";

        for (String type : new String[]{"WeChat", "friends"}) {
            Intent sent = share("shareWebPageNative", type, type.equals("friends") ? icon : "");
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
            assertEquals(type.equals("WeChat") ? 1 : 0, req.scene); // timeline : session
            assertEquals("https://b.example/w", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("标题", req.message.title);
            assertEquals("描述", req.message.description);
            // no icon: the bundled share_logo (blue); an icon: the Base64 image
            assertEquals(type.equals("friends") ? 255 : 0x19, red(req.message.thumbData), 8);
        }

        // QQ is addressed by package and given plain string extras; its thumbnail is the bundled
        // logo written to a file under cache_thumb.
        Intent qq = share("shareWebPageNative", "qq", "");
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("标题", qq.getStringExtra("title"));
        assertEquals("描述", qq.getStringExtra("summary"));
        assertEquals("https://b.example/w", qq.getStringExtra("targetUrl"));
        String thumb = qq.getStringExtra("imageUrl");
        assertTrue(thumb, thumb.contains("/cache_thumb/"));
        assertEquals(0x19, red(Files.readAllBytes(new File(thumb).toPath())), 8);
    }

    @Test
    public void shareImageNative_opensWeChatShareScreensAndQQ() throws Exception {
        install(0x28000000);
        File image = new File(app.getExternalCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = ",\"imagePath\":\"" + image.getPath() + "\"";
        for (String type : new String[]{"wechat", "friends"}) {
            Intent sent = share("shareImageNative", type, path);
            // wechat opens the timeline screen and friends the image screen. Both get a content
            // URI under the app's FileProvider authority ending in the file name.
            assertEquals(type.equals("wechat") ? "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                    : "com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
            Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.garnoren.cbiIntbank.dc.fileprovider", uri.getAuthority());
            assertTrue(uri.getPath(), uri.getPath().endsWith("/shot.png"));
        }
        Intent qq = share("shareImageNative", "QQ", path);
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // QQ is handed the raw file path instead of a URI.
        assertEquals(image.getPath(), qq.getStringExtra("imageLocalUrl"));
    }

    @Test
    public void share_appMissingOrTooOld_toastOrNothing_noType_throws() throws Exception {
        String path = ",\"imagePath\":\"/x.png\"";
        // Nothing is installed yet, so each share toasts the missing client, three toasts in all.
        share("shareWebPageNative", "wechat", "");
        assertEquals("没有安装微信客户端", ShadowToast.getTextOfLatestToast());
        share("shareImageNative", "qq", path);
        assertEquals("没有安装QQ客户端", ShadowToast.getTextOfLatestToast());
        share("shareImageNative", "friends", path);
        assertEquals("没有安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        // installed below the timeline API: the image share stops without a word
        install(0x26000000);
        // No activity was started, so share returns null, and the toast count is still 3.
        assertNull(share("shareImageNative", "wechat", path));
        assertEquals(3, ShadowToast.shownToastCount());

        // Options without a type throw NullPointerException out of host.call.
        assertThrows(NullPointerException.class, () -> host.call("ShareWayWXModule", "shareWebPageNative", "{}"));
    }

    /**
     * Calls a poster method and returns the data of the reply.
     */
    private JSONObject poster(String method, String options) {
        host.call("ShareWayWXModule", method, options);
        return (JSONObject) host.lastReply().data;
    }

    @Test
    public void createImageByOptions_drawsQrAndTextOnAssetBackground_cachedByContentAndName() throws Exception {
        // A 69-pixel QR at (6,6) over the asset background, with the text WW drawn at (5,170).
        JSONObject made = poster("createImageByOptions", "{\"content\":\"A1\",\"qrsize\":69,\"bgImage\":"
                + "\"sign/Question1.jpg\",\"positionX\":6,\"positionY\":6,\"drawText\":\"WW\",\"textX\":5,\"textY\":170}");
        String path = made.getString("data");
        assertEquals("海报已生成成功", made.getString("msg"));
        // Fresh posters are JPEGs named poster plus digits under cache_poster.
        assertTrue(path, path.matches(".*/cache_poster/poster\\d+\\.jpg"));
        Bitmap out = ToolsWXModuleTest.jpeg(path);
        Bitmap bg = BitmapFactory.decodeStream(app.getAssets().open("sign/Question1.jpg"));
        // The 69 × 69 square at (6,6) decodes back to A1.
        assertEquals("A1", ToolsWXModuleTest.decode(Bitmap.createBitmap(out, 6, 6, 69, 69)));
        // In the top-left 80 × 180 region, a pixel counts as changed when its green differs from
        // the background by more than 60. Changes may only fall inside the QR square, x and y 6 to
        // 74, or below y 145 where the text is. More than 40 changed pixels down there show the
        // text was drawn.
        int changed = 0;
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 180; y++) {
                boolean differs = Math.abs(Color.green(out.getPixel(x, y)) - Color.green(bg.getPixel(x, y))) > 60;
                if (differs && y > 145) changed++;
                assertTrue(x + "," + y, !differs || y > 145 || x >= 6 && x < 75 && y >= 6 && y < 75);
            }
        }
        assertTrue("text pixels " + changed, changed > 40);

        // same content and background file name: the cached poster, whatever else differs
        JSONObject cached = poster("createImageByOptions", "{\"content\":\"A1\",\"bgImage\":\"x/Question1.jpg\"}");
        assertEquals(path, cached.getString("data"));
        // A cache hit answers with 海报已生成 instead of 海报已生成成功.
        assertEquals("海报已生成", cached.getString("msg"));
        // A different background file name, question1.png, makes a new poster even with the same
        // content.
        assertNotEquals(path, poster("createImageByOptions", "{\"content\":\"A1\",\"qrsize\":50,"
                + "\"bgImage\":\"question1.png\",\"withLogo\":true}").getString("data"));
    }

    @Test
    public void generatePosterNative_putsQrOnSharePoster_cachedByContent() throws Exception {
        // A 207-pixel QR lands at (474,1067) on a share poster 1414 pixels high.
        String path = poster("generatePosterNative", "{\"content\":\"A1\",\"size\":207}").getString("data");
        Bitmap out = ToolsWXModuleTest.jpeg(path);
        assertEquals(1414, out.getHeight());
        assertEquals("A1", ToolsWXModuleTest.decode(Bitmap.createBitmap(out, 474, 1067, 207, 207)));
        // The same content with another size returns the cached path, so the size is not part of
        // the cache key.
        JSONObject cached = poster("generatePosterNative", "{\"content\":\"A1\",\"size\":100}");
        assertEquals(path, cached.getString("data"));
        assertEquals("海报已生成", cached.getString("msg"));
    }
}
