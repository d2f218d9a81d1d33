/*
 * Holds shared constants and helpers for the quick-login screens. It supplies HTTP status numbers
 * reused as result codes on the event bus, base names for stored settings, a fingerprint readiness
 * check and masking of the saved phone number. finishAndPostCode posts a MessageEvent and then
 * finishes the activity, so subscribers learn which way the user left. The masking helpers read
 * the phone code and number through DataCompatHelper, so both must be stored first.
 */
package com.garnoren.cbiIntbank.quicklogin.config;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.fennoria.library.utils.IDUtil;
import com.garnoren.cbiIntbank.R;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;

public class Constant {


    /**
     * These codes travel in MessageEvent, not over HTTP. In this package 404 means the user backed
     * out, 406 means switch to password login, 408 means switch to verification-code login, 200
     * carries the stored fingerprint credential, and an incoming 500 hides the loading indicator.
     */
    public static final int HTTP_OK = HttpURLConnection.HTTP_OK;
    public static final int HTTP_NO_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;
    public static final int HTTP_MULTIPLE_CHOICES = HttpURLConnection.HTTP_MULT_CHOICE;
    public static final int HTTP_NOT_MODIFIED = HttpURLConnection.HTTP_NOT_MODIFIED;
    public static final int HTTP_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int HTTP_NOT_ACCEPTABLE = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
    public static final int HTTP_REQUEST_TIMEOUT = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
    public static final int HTTP_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;

    public static final int SCENE_FOUR = 4;
    public static final int SCENE_FIVE = 5;


    /**
     * These are base names for stored settings. DataCompatHelper appends "$" plus the account
     * suffix to every one except the phone code and phone number keys.
     */
    static final String OPEN_LOGIN_TYPE_KEY = "KEY_OPEN_LOGIN_TYPE";
    static final String PHONE_CODE_KEY = "KEY_PHONE_CODE";
    static final String PHONE_NO_KEY = "KEY_PHONE_NO";
    static final String IN_STEALTH_KEY = "KEY_IN_STEALTH";

    static final String GESTURE_CODE_KEY = "KEY_GESTURE_CODE";
    static final String GESTURE_ERROR_COUNT_KEY = "KEY_GESTURE_ERROR_COUNT";

    static final String SETUP_REMIND_IGNORE_KEY = "KEY_SETUP_REMIND_IGNORE";
    static final String FINGER_CHANGE_IGNORE_KEY = "KEY_FINGER_CHANGE_IGNORE";
    static final String FINGER_CODE_KEY = "KEY_FINGER_CODE";


    /**
     * Returns null when fingerprint login can be attempted, otherwise a localized reason. The
     * checks run in a fixed order (OS below API 23, no sensor, no secure lock screen, no enrolled
     * finger) and the first failure wins. On old systems it returns before the manager is touched.
     * A null mgr makes it build its own compat manager from ctx.
     */
    @Nullable
    public static String checkFingerprintStatus(Context ctx,
                                                @Nullable FingerprintManagerCompat mgr) {
        FingerprintManagerCompat manager = (mgr == null ? FingerprintManagerCompat.from(ctx) : mgr);

        // system version lower than android 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ctx.getString(R.string.finger_system_lower);
        }

        // system not support fingerprint
        if (!manager.isHardwareDetected()) {
            return ctx.getString(R.string.finger_no_support);
        }

        KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // user not set keyguard
        if (!keyguardManager.isKeyguardSecure()) {
            return ctx.getString(R.string.finger_lack_keyguard);
        }

        // user not set any fingerprint
        if (!manager.hasEnrolledFingerprints()) {
            return ctx.getString(R.string.finger_lack_fingerprint);
        }

        return null;
    }

    public static void finishWithNotFound(Activity ctx) {
        finishAndPostCode(ctx, HTTP_NOT_FOUND);
    }

    /**
     * Posts the code first, then finishes ctx with no enter animation and a slide-out-to-bottom
     * exit.
     */
    public static void finishAndPostCode(Activity ctx, int code) {
        EventBus.getDefault().post(new MessageEvent(code));
        ctx.finish();
        ctx.overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * For phone code "86" the regex keeps the first three and last four digits of an eleven-digit
     * run, so 12345678901 becomes "123 **** 8901". Any other code gets a "+" prefix plus the first
     * three and last two characters, so code 1 with 1234567890 gives "+1 123 **** 90". The second
     * branch needs at least three characters, because substring throws on shorter input.
     */
    @NonNull
    public static String getMaskedPhoneNumber() {
        String phoneCode = DataCompatHelper.getPhoneCode();
        String phoneNo = DataCompatHelper.getPhoneNo(true);
        if ("86".equals(phoneCode)) {
            return phoneNo.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1 **** $2");
        } else {
            return new StringBuilder()
                    .append('+')
                    .append(phoneCode)
                    .append(' ')
                    .append(phoneNo.substring(0, 3))
                    .append(" **** ")
                    .append(phoneNo.substring(phoneNo.length() - 2))
                    .toString();
        }
    }

    /**
     * Joins the first half of getUniqueId(true) with the getDeviceId(null) value. The shift rounds
     * the half down, so a length of 9 keeps 4 characters.
     */
    @NonNull
    public static String getMaskedAccountNumber() {
        String suffix = IDUtil.getDeviceId(null);
        String uniqueId = IDUtil.getUniqueId(true);
        int halfLength = uniqueId.length() >> 1;
        return uniqueId.substring(0, halfLength) + suffix;
    }
}
