/*
 * Exercises the quick sign-in module: the fingerprint and gesture login pages, their setup pages,
 * and the settings kept for each phone number. Each test first sets a phone number, because stored
 * codes, the open type and path visibility are read per account. A typical test calls a module
 * method, starts the page it launched, drives the fake fingerprint manager or draws on a lock
 * view, and advances the main looper. It then reads the JSON reply's code, type and data. Dialogs,
 * menus and delayed steps are reached through Robolectric shadows.
 */
package com.garnoren.cbiIntbank.quicklogin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Checkable;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.utils.IDUtil;
import com.fennoria.library.utils.MD5Util;
import com.fennoria.library.widget.LoadingDialog;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.quicklogin.config.Constant;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerActivity;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerSetupActivity;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureActivity;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureSetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(HostRunner.class)
public class QuickSignTest {
    private static final String Q = "QuickSignWXModule";
    private Host host;

    @Before
    public void setUp() {
        host = Host.open();
        // Country code 86 and number 13812345678 form the account every test starts on. The login
        // pages show it masked as 138 **** 5678.
        host.call(Q, "setCellPhoneNative", "[\"86\",\"13812345678\"]");
    }

    // ---- helpers

    private Activity open(String method, String args) {
        // Calls a module method that launches a page and returns that started activity.
        host.call(Q, method, args);
        return host.startPage();
    }

    private String reply(String key) {
        return ((JSONObject) host.lastReply().data).getString(key);
    }

    private static void later(long ms) {
        // Runs the main looper tasks that fall due within ms of fake time, so delayed dialog
        // updates and replies arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        later(0);
    }

    private static void pickMenu(Activity page, int moreId, int item) {
        // Opens the page's more menu and clicks the child at index item in the sheet, then flushes
        // the looper so the choice takes effect.
        page.findViewById(moreId).performClick();
        ((ViewGroup) dialog().findViewById(R.id.sheet_content)).getChildAt(item).performClick();
        later(0);
    }

    private static void touch(View v, int action, int dot) {
        // Maps a dot index from 0 to 8 on a 3x3 grid to the centre of its cell, row by row. For
        // example, dot 5 on a 300x300 view is column 2, row 1, at (250, 150).
        float x = (dot % 3 + .5f) * v.getWidth() / 3, y = (dot / 3 + .5f) * v.getHeight() / 3;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void draw(View v, int... dots) {
        for (int i = 0; i < dots.length; i++) {
            // The first dot is a down and the rest are moves, followed by an up on the last dot.
            // The 300 ms idle lets the view finish and report.
            touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, dots[i]);
        }
        touch(v, MotionEvent.ACTION_UP, dots[dots.length - 1]);
        later(300);
    }

    private static ShadowFingerprintManager device(boolean screenLock, int fingers) {
        // Fakes a device with fingerprint hardware and permission, a screen lock that is on or
        // off, and the given number of enrolled fingers.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(screenLock);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(fingers);
        return fm;
    }

    private static FingerprintManager.CryptoObject pendingCrypto() {
        // The crypto object the page last passed to authenticate, held in a static field of the
        // shadow. It is null when no authentication has started.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCryptoObject");
    }

    private String gestureCode(String pattern) {
        // A gesture code is the MD5 of the device id followed by the dot digits, so pattern "0125"
        // gives the MD5 of the device id plus "0125".
        return MD5Util.getStringMd5(IDUtil.getDeviceId(null) + pattern);
    }

    // ---- fingerprint login

    @Test
    public void fingerLoginSendsStoredCodeAndMenuChoices() {
        // Stores F1 as the touch id code, which a successful scan must send back with type 2.
        host.call(Q, "setSoterCodeNative", "[\"F1\",\"TOUCH_ID\"]");
        ShadowFingerprintManager fm = device(true, 1);
        Activity page = open("openSoterPageNative", "[\"TOUCH_ID\"]");
        assertTrue(page instanceof FingerActivity);
        assertTrue(Host.visibleTexts(page).contains("138 **** 5678"));
        // The scan starts after a delay, with a cipher-backed crypto object and the touch prompt
        // dialog.
        later(500);
        assertNotNull(pendingCrypto().getCipher());
        Dialog d = dialog();
        assertEquals(page.getString(R.string.finger_touch_id), text(d, R.id.df_msg));
        fm.authenticationSucceeds();
        assertEquals(page.getString(R.string.finger_verify_success), text(d, R.id.df_msg));
        // The reply comes some time after the success message, so fake time is moved on 600 ms.
        later(600);
        assertEquals("1", reply("code"));
        assertEquals("2", reply("type"));
        assertEquals("F1", reply("data"));

        // Each choice is made on a freshly opened page: menu item 0 answers QS001, item 1 answers
        // QS002, and back answers code 0.
        pickMenu(open("openSoterPageNative", "[\"TOUCH_ID\"]"), R.id.finger_more, 0);
        assertEquals("QS001", reply("code"));
        pickMenu(open("openSoterPageNative", "[\"TOUCH_ID\"]"), R.id.finger_more, 1);
        assertEquals("QS002", reply("code"));
        open("openSoterPageNative", "[\"TOUCH_ID\"]").onBackPressed();
        assertEquals("0", reply("code"));

        // Once a gesture code is stored, menu item 2 moves to the gesture page and the open type
        // becomes GESTURE.
        host.call(Q, "setSoterCodeNative", "[\"G1\",\"GESTURE\"]");
        page = open("openSoterPageNative", "[\"TOUCH_ID\"]");
        pickMenu(page, R.id.finger_more, 2);
        assertTrue(host.startPage(page) instanceof GestureActivity);
        assertEquals("GESTURE", host.call(Q, "getOpenTypeNative"));
    }

    @Test
    public void fingerStatesShowTheirMessages() {
        // Without a screen lock the page shows the keyguard warning. With a lock but no enrolled
        // fingers, tapping the icon shows the missing-fingerprint warning and starts no
        // authentication, so pendingCrypto stays null.
        ShadowFingerprintManager fm = device(false, 1);
        Activity page = open("openSoterPageNative", "[\"TOUCH_ID\"]");
        later(500);
        assertEquals(page.getString(R.string.finger_lack_keyguard), text(dialog(), R.id.ds_content));
        shadowOf(page.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        fm.setDefaultFingerprints(0);
        page.findViewById(R.id.finger_icon).performClick();
        assertEquals(page.getString(R.string.finger_lack_fingerprint), text(dialog(), R.id.ds_content));
        assertNull(pendingCrypto());
    }

    @Test
    public void fingerCallbacksDriveTheDialog() {
        ShadowFingerprintManager fm = device(true, 1);
        Activity page = open("openSoterPageNative", "[\"TOUCH_ID\"]");
        later(500);
        Dialog d = dialog();
        // The registered callback is fetched so that help and error events can be sent to it
        // directly.
        FingerprintManager.AuthenticationCallback cb =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // Help text is shown as given and a failure shows the failed message. An error closes the
        // prompt and opens a limit dialog whose positive button answers QS001 and finishes the
        // page.
        cb.onAuthenticationHelp(5, "手指移动太快");
        assertEquals("手指移动太快", text(d, R.id.df_msg));
        fm.authenticationFails();
        assertEquals(page.getString(R.string.finger_verify_failed), text(d, R.id.df_msg));
        cb.onAuthenticationError(7, "尝试次数过多");
        assertFalse(d.isShowing());
        Dialog locked = dialog();
        assertEquals(page.getString(R.string.finger_limit_failed), text(locked, R.id.dc_content));
        click(locked, R.id.dc_positive);
        assertEquals("QS001", reply("code"));
        assertTrue(page.isFinishing());
    }

    // ---- fingerprint setup

    @Test
    public void fingerSetupSendsMaskedAccountAndGoesOnToGesture() {
        ShadowFingerprintManager fm = device(true, 1);
        // With FIRST_IN the remind-me option is shown.
        Activity page = open("openSoterSetupPageNative", "[\"TOUCH_ID\",\"FIRST_IN\"]");
        assertTrue(page instanceof FingerSetupActivity);
        assertTrue(page.findViewById(R.id.finger_setup_remind).isShown());
        page.findViewById(R.id.finger_setup_icon).performClick();
        assertNotNull(pendingCrypto().getCipher());
        fm.authenticationSucceeds();
        later(600);
        assertEquals("1", reply("code"));
        assertEquals("2", reply("type"));
        // Setup sends the MD5 of the masked account number with type 2, not a stored code.
        assertEquals(MD5Util.getStringMd5(Constant.getMaskedAccountNumber()), reply("data"));
        // Skipping moves on to gesture setup, with its own remind option shown, and closes this
        // page.
        page.findViewById(R.id.finger_setup_ignore).performClick();
        Activity next = host.startPage(page);
        assertTrue(next instanceof GestureSetupActivity);
        assertTrue(next.findViewById(R.id.setup_ges_remind).isShown());
        assertTrue(page.isFinishing());
    }

    // ---- gesture setup

    @Test
    public void gestureSetupNeedsFourDotsDrawnTwiceAlike() {
        // Three dots are too few and four dots ask for a repeat. A different repeat is rejected
        // with no reply, but the first pattern is kept, so the next matching draw completes setup
        // with type 3 and the gesture code.
        Activity page = open("openSoterSetupPageNative", "[\"GESTURE\",\"SETUP_IN\"]");
        View lock = page.findViewById(R.id.setup_ges_view);
        TextView tips = page.findViewById(R.id.setup_ges_tips);
        draw(lock, 0, 1, 2);
        assertEquals(page.getString(R.string.gesture_least), tips.getText().toString());
        draw(lock, 0, 1, 2, 5);
        assertEquals(page.getString(R.string.gesture_msg2), tips.getText().toString());
        draw(lock, 0, 1, 2, 4);
        assertEquals(page.getString(R.string.gesture_diff), tips.getText().toString());
        assertNull(host.lastReply());
        draw(lock, 0, 1, 2, 5);
        later(300);
        assertEquals("1", reply("code"));
        assertEquals("3", reply("type"));
        assertEquals(gestureCode("0125"), reply("data"));
    }

    // ---- gesture login

    @Test
    public void gestureLoginChecksStoredCode() {
        // Stores the code for pattern 0125, so drawing that pattern logs in.
        host.call(Q, "setSoterCodeNative", "[\"" + gestureCode("0125") + "\",\"GESTURE\"]");
        Activity page = open("openSoterPageNative", "[\"GESTURE\"]");
        assertTrue(page instanceof GestureActivity);
        assertTrue(Host.visibleTexts(page).contains("138 **** 5678"));
        View lock = page.findViewById(R.id.ges_lock_view);
        draw(lock, 0, 3, 6, 7);
        // A wrong pattern shows the retry dialog with 4 tries left, which is dismissed here before
        // the next draw.
        assertEquals(page.getString(R.string.gesture_retry_error, 4), text(dialog(), R.id.ds_content));
        click(dialog(), R.id.ds_button);
        draw(lock, 0, 1, 2, 5);
        assertEquals("1", reply("code"));
        assertEquals("3", reply("type"));
        assertEquals(gestureCode("0125"), reply("data"));
        pickMenu(open("openSoterPageNative", "[\"GESTURE\"]"), R.id.ges_more, 1);
        assertEquals("QS002", reply("code"));
    }

    @Test
    public void gestureErrorsCountAcrossPagesUpToFive() {
        // Three failures on one page and one on a new page leave one try, so the count is kept by
        // the module and not by the page. The fifth failure opens the limit dialog, after which
        // even the right pattern gets no reply. removeGestureErrorCountNative then lets the right
        // pattern log in again.
        host.call(Q, "setSoterCodeNative", "[\"" + gestureCode("0125") + "\",\"GESTURE\"]");
        Activity page = open("openSoterPageNative", "[\"GESTURE\"]");
        for (int i = 0; i < 3; i++) {
            draw(page.findViewById(R.id.ges_lock_view), 0, 3, 6, 7);
        }
        page = open("openSoterPageNative", "[\"GESTURE\"]");
        View lock = page.findViewById(R.id.ges_lock_view);
        draw(lock, 0, 3, 6, 7);
        assertEquals(page.getString(R.string.gesture_retry_error, 1), text(dialog(), R.id.ds_content));
        draw(lock, 0, 3, 6, 7);
        assertEquals(page.getString(R.string.gesture_limit_error), text(dialog(), R.id.dc_content));
        draw(lock, 0, 1, 2, 5);
        assertNull(host.lastReply());
        click(dialog(), R.id.dc_positive);
        assertEquals("QS001", reply("code"));
        host.call(Q, "removeGestureErrorCountNative");
        draw(open("openSoterPageNative", "[\"GESTURE\"]").findViewById(R.id.ges_lock_view), 0, 1, 2, 5);
        assertEquals("3", reply("type"));
    }

    @Test
    public void hiddenPathDrawsNoLines() {
        // "Hidden" and "0" both read back as Hidden, while "show" reads back as Show.
        for (String[] c : new String[][]{{"Hidden", "Hidden"}, {"0", "Hidden"}, {"show", "Show"}}) {
            host.call(Q, "setShowPathNative", c[0]);
            assertEquals(c[1], host.call(Q, "getShowPathNative"));
        }
        // With the path shown, a down followed by a move draws at least one line; with it hidden,
        // none are drawn.
        assertTrue(linesDrawn() > 0);
        host.call(Q, "setShowPathNative", "Hidden");
        assertEquals(0, linesDrawn());
    }

    private int linesDrawn() {
        // Opens a new gesture page, touches dot 0 and moves to dot 1 without lifting, then counts
        // the lines the shadow canvas recorded.
        View lock = open("openSoterPageNative", "[\"GESTURE\"]").findViewById(R.id.ges_lock_view);
        touch(lock, MotionEvent.ACTION_DOWN, 0);
        touch(lock, MotionEvent.ACTION_MOVE, 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(lock.getWidth(), lock.getHeight(), Bitmap.Config.ARGB_8888));
        lock.draw(canvas);
        return shadowOf(canvas).getLinePaintHistoryCount();
    }

    // ---- settings per account

    @Test
    public void settingsAreKeptPerAccount() {
        host.call(Q, "setOpenTypeNative", "TOUCH_ID");
        host.call(Q, "setShowPathNative", "Hidden");
        host.call(Q, "setSoterCodeNative", "[\"F1\",\"TOUCH_ID\"]");
        // G1 stored with a null type is what both GESTURE and FACE_ID read back later, while
        // TOUCH_ID keeps its own slot.
        host.call(Q, "setSoterCodeNative", "[\"G1\",null]");
        // The phone reads back as the country code followed by the number, with no separator.
        assertEquals("8613812345678", host.call(Q, "getCellPhoneNative"));
        host.call(Q, "setCellPhoneNative", "[\"852\",\"91234567\"]");
        // For 852 the masked form keeps three leading and two trailing digits, so 91234567 becomes
        // 912 **** 67.
        assertEquals("+852 912 **** 67", Constant.getMaskedPhoneNumber());
        // The new account has nothing set: no open type, path shown by default, and no touch code.
        assertNull(host.call(Q, "getOpenTypeNative"));
        assertEquals("Show", host.call(Q, "getShowPathNative"));
        assertNull(host.call(Q, "getSoterCodeNative", "TOUCH_ID"));
        // Switching back restores every value saved for the first account.
        host.call(Q, "setCellPhoneNative", "[\"86\",\"13812345678\"]");
        assertEquals("TOUCH_ID", host.call(Q, "getOpenTypeNative"));
        assertEquals("Hidden", host.call(Q, "getShowPathNative"));
        assertEquals("F1", host.call(Q, "getSoterCodeNative", "TOUCH_ID"));
        assertEquals("G1", host.call(Q, "getSoterCodeNative", "GESTURE"));
        host.call(Q, "removeSoterCodeNative", "TOUCH_ID");
        assertNull(host.call(Q, "getSoterCodeNative", "TOUCH_ID"));
        assertEquals("G1", host.call(Q, "getSoterCodeNative", "FACE_ID"));
        // The JSON string "null" clears the open type, the same as having no value.
        host.call(Q, "setOpenTypeNative", "\"null\"");
        assertNull(host.call(Q, "getOpenTypeNative"));
    }

    @Test
    public void remindFlagReadsInverted() {
        // The flag reads 1 before the remind text is tapped and 0 after, while the fingerprint
        // setup checkbox then shows as checked, so the stored value and the box read opposite
        // ways.
        assertEquals("1", host.call(Q, "readCheckRemindSetupNative"));
        Activity page = open("openSoterSetupPageNative", "[\"GESTURE\",\"FIRST_IN\"]");
        page.findViewById(R.id.setup_ges_remind_text).performClick();
        assertEquals("0", host.call(Q, "readCheckRemindSetupNative"));
        page = open("openSoterSetupPageNative", "[\"TOUCH_ID\",\"FIRST_IN\"]");
        Checkable box = page.findViewById(R.id.finger_setup_remind_checkbox);
        assertTrue(box.isChecked());
    }

    // ---- hide loading, close

    @Test
    public void closeDropsLoadingAndFinishesPages() {
        Activity setup = open("openSoterSetupPageNative", "[\"GESTURE\",\"SETUP_IN\"]");
        View lock = setup.findViewById(R.id.setup_ges_view);
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 5);
        // Two matching draws finish setup, and a loading dialog shows while the page waits.
        // hideLoadingNative hides it and resets the tips without closing the page.
        // closeSoterPageNative then finishes both the setup page and the login page.
        later(300);
        Dialog loading = dialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        Activity login = open("openSoterPageNative", "[\"GESTURE\"]");
        host.call(Q, "hideLoadingNative");
        assertFalse(loading.isShowing());
        assertEquals(setup.getString(R.string.gesture_msg), ((TextView) setup.findViewById(R.id.setup_ges_tips)).getText().toString());
        assertFalse(setup.isFinishing());
        host.call(Q, "closeSoterPageNative");
        assertTrue(setup.isFinishing());
        assertTrue(login.isFinishing());
    }
}
