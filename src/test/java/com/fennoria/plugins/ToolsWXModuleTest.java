/*
 * Drives ToolsWXModule through the Host bridge and checks what each native method answers: QR code
 * files, the device id and IP address, runtime permission requests and the window secure flag.
 * Calls go in by module and method name with JSON text arguments. Replies are collected by the
 * host, so each check reads the host's last reply right after the call it tests. Generated QR
 * images are read back from disk and decoded with ZXing to prove that their content round-trips.
 */
package com.fennoria.plugins;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.R;
import com.fennoria.library.utils.IDUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsWXModuleTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own host and
     * starts with no replies.
     */
    private final Host host = Host.open();

    /**
     * Copies every pixel into an ARGB array and hands it to ZXing as a luminance source.
     * HybridBinarizer turns it black and white before the QR reader decodes it. The reader throws
     * if no code is found, which fails the calling test.
     */
    static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** decodeFile needs java.io opened to Robolectric: read the bytes. */
    static Bitmap jpeg(String path) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(path));
        // The first two bytes must be the JPEG start-of-image marker, so a file written in another
        // format fails here instead of being decoded quietly.
        assertEquals(0xFFD8, ((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * The JSON is built by concatenation, so the content must not hold quotes or backslashes. The
     * reply's data holds the file path under "data" and a status text under "msg".
     */
    private JSONObject qr(String content, int size, boolean logo) {
        host.call("ToolsWXModule", "createQRCodeNative",
                "{\"content\":\"" + content + "\",\"qrsize\":" + size + ",\"withLogo\":" + logo + "}");
        return (JSONObject) host.lastReply().data;
    }

    @Test
    public void createQRCodeNative_writesJpegThatDecodes_andCachesIt() throws Exception {
        // Runs the same checks without and with a logo, since each variant must decode and be
        // cached on its own.
        for (boolean logo : new boolean[]{false, true}) {
            String content = "https://b.example/qr?logo=" + logo;
            JSONObject first = qr(content, 300, logo);
            String path = first.getString("data");
            assertEquals("二维码生成成功", first.getString("msg"));
            // The file name is recQr followed by an integer that may be negative, inside a
            // cache_qrc folder.
            assertTrue(path, path.matches(".*/cache_qrc/recQr-?\\d+\\.jpg"));
            assertEquals(content, decode(jpeg(path)));
            // The same request again returns the same path with a different message, which marks a
            // cache hit. Flipping withLogo gives another path, so the logo flag is part of the
            // key.
            JSONObject again = qr(content, 300, logo);
            assertEquals(path, again.getString("data"));
            assertEquals("二维码已生成", again.getString("msg"));
            assertNotEquals(path, qr(content, 300, !logo).getString("data"));
        }
    }

    @Test
    public void createQRCodeNative_keyCoversContentAndSize() {
        // Changing only the size (200 to 240) or one character of the content ("abc" to "abd")
        // must yield a new file, so both go into the key.
        String path = qr("abc", 200, false).getString("data");
        assertNotEquals(path, qr("abc", 240, false).getString("data"));
        assertNotEquals(path, qr("abd", 200, false).getString("data"));
    }

    @Test
    public void getDeviceIdAndIpAddress_answer() throws Exception {
        // The module returns exactly what IDUtil.getDeviceId(null) gives, and here that is longer
        // than eight characters.
        String id = (String) host.call("ToolsWXModule", "getDeviceIdNative");
        assertTrue(id.length() > 8);
        assertEquals(IDUtil.getDeviceId(null), id);

        // Collects every non-loopback IPv4 address of this machine. The module's answer must be
        // one of them, or empty when the machine has none.
        List<String> mine = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) mine.add(a.getHostAddress());
            }
        }
        String ip = (String) host.call("ToolsWXModule", "getIpAddressNative");
        assertTrue(ip, mine.isEmpty() ? ip.isEmpty() : mine.contains(ip));
    }

    /**
     * Wraps the permissions as a JSON array inside an outer array. For example, ask(CAMERA) gives
     * [["android.permission.CAMERA"]].
     */
    private String ask(String... permissions) {
        return "[[\"" + String.join("\",\"", permissions) + "\"]]";
    }

    @Test
    public void requestPermissionNative_granted_answersAtOnceOrAfterTheRequest() {
        // With CAMERA already granted, the reply comes at once and no system request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        host.call("ToolsWXModule", "requestPermissionNative", ask(CAMERA));
        assertEquals("权限已申请", ((JSONObject) host.lastReply().data).getString("msg"));

        host.call("ToolsWXModule", "requestPermissionNative", ask(CAMERA, RECORD_AUDIO));
        // Still only one reply: RECORD_AUDIO is not granted, so the module holds its answer until
        // the system result arrives.
        assertEquals(1, host.replies().size());
        // only the permission still denied is asked for
        assertArrayEquals(new String[]{RECORD_AUDIO},
                shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions);
        // Granting releases the held answer as the second reply.
        host.answerPermissions(true);
        assertEquals(2, host.replies().size());
        assertEquals("权限已申请", ((JSONObject) host.lastReply().data).getString("msg"));
    }

    @Test
    public void requestPermissionNative_denied_showsDialogNamingFirstPermission_thenSettings() {
        // A denial gets no reply. Instead, a dialog names the first permission asked for, here the
        // microphone one, and its button opens this app's details page in system settings.
        host.call("ToolsWXModule", "requestPermissionNative", ask(RECORD_AUDIO, CAMERA));
        host.answerPermissions(false);
        assertTrue(host.replies().isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.activity().getString(R.string.lack_target_warning, "麦克风权限"),
                ((TextView) dialog.findViewById(R.id.ds_content)).getText().toString());
        dialog.findViewById(R.id.ds_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void setWindowSecureNative_setsAndClearsFlagSecure() {
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // A non-empty argument sets FLAG_SECURE and the empty JSON string clears it, so masking
        // the flags gives either the flag or zero.
        host.call("ToolsWXModule", "setWindowSecureNative", "secure");
        assertEquals(secure, host.activity().getWindow().getAttributes().flags & secure);
        host.call("ToolsWXModule", "setWindowSecureNative", "\"\"");
        assertEquals(0, host.activity().getWindow().getAttributes().flags & secure);
    }
}
