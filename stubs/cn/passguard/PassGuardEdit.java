/*
 * Stand-in for the PassGuard secure keyboard SDK's input field (cn.passguard.PassGuardEdit), which
 * the vendor does not serve. The keyboard opens only under a valid licence (assets/microdone.lsc,
 * not shipped); the vendor's licence check is not served either, so every licence is refused and
 * the keyboard never opens. No cipher engine is carried: the ciphertext getters throw.
 */
package cn.passguard;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import java.math.BigInteger;
import java.security.MessageDigest;

public class PassGuardEdit extends EditText {

    private static String license;
    String matchRegex;
    /** Set up past the licence: never, as every licence is refused. */
    boolean initialised;
    boolean showing;
    doAction hideAction;

    public PassGuardEdit(Context context) {
        super(context);
    }

    public static void setLicense(String license) {
        PassGuardEdit.license = license;
    }

    public static void setNO_OFF(boolean noOff) {
        // keyboard look option: no keyboard is drawn here
    }

    /** Licence check before the keyboard is set up: refused, whatever the licence holds. */
    void initPassGuardKeyBoard() {
        Log.w("PassGuard", license == null ? "licence refused: none" : "licence refused: cannot verify");
    }

    public void setPublicKey(String publicKey) {
        // a key of the cipher engine, which the stand-in does not carry
    }

    public void setKeyBoardHideAction(doAction action) {
        hideAction = action;
    }

    public int getLength() {
        return getText().length();
    }

    public String getMD5() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(getText().toString().getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getRSAAESCiphertext() {
        throw new UnsupportedOperationException("no cipher engine in the stand-in");
    }

    public String getSM2Ciphertext() {
        throw new UnsupportedOperationException("no cipher engine in the stand-in");
    }

    public String getSM4Ciphertext() {
        throw new UnsupportedOperationException("no cipher engine in the stand-in");
    }

    /** Clears the input. */
    public void m() {
        setText("");
    }
}
