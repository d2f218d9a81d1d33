/*
 * Stores quick-login settings through StoreUtil. The phone code and the Base64 phone number sit
 * under fixed keys. Every other setting is keyed by its base name, "$", then the phone code
 * followed by the still-encoded number, so each account sees its own values. Per-account reads and
 * writes therefore resolve against whichever phone is currently stored, which means setPhoneCode
 * and setPhoneNo must run before an account's settings are used.
 */
package com.garnoren.cbiIntbank.quicklogin.config;

import android.util.Base64;

import com.fennoria.library.utils.StoreUtil;

// 数据兼容帮助类
public class DataCompatHelper {



    private DataCompatHelper() {
    }

    public static String getPhoneCode() {
        String key = Constant.PHONE_CODE_KEY;
        return StoreUtil.getString(key, "");
    }

    public static boolean isInStealth() {
        String key = Constant.IN_STEALTH_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getBoolean(key, false);
    }

    /**
     * For example, code "86" and stored number "MTIz" (the Base64 of "123") give the suffix
     * "86MTIz", so the gesture code lives under "KEY_GESTURE_CODE$86MTIz".
     */
    private static String getAccountKeySuffix() {
        return getPhoneCode() + getPhoneNo(false);
    }

    /**
     * Returns null when no login type was saved for this account; FingerActivity stores OpenType
     * names here.
     */
    public static String getOpenLoginType() {
        String key = Constant.OPEN_LOGIN_TYPE_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getString(key, null);
    }

    /**
     * decode=false returns the stored Base64 text, which the key suffix uses. decode=true reverses
     * setPhoneNo's NO_WRAP|NO_PADDING encoding with the platform charset, and a missing value
     * decodes to an empty string.
     */
    public static String getPhoneNo(boolean decode) {
        String key = Constant.PHONE_NO_KEY;
        String value = StoreUtil.getString(key, "");
        return decode ? new String(Base64.decode(value, Base64.NO_WRAP | Base64.NO_PADDING)) : value;
    }

    public static boolean isSetupRemindIgnored() {
        String key = Constant.SETUP_REMIND_IGNORE_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getBoolean(key, false);
    }

    public static boolean isFingerChangeIgnored() {
        String key = Constant.FINGER_CHANGE_IGNORE_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getBoolean(key, false);
    }

    public static String getFingerCode() {
        String key = Constant.FINGER_CODE_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getString(key, null);
    }

    public static String getGestureCode() {
        String key = Constant.GESTURE_CODE_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getString(key, null);
    }

    /**
     * Defaults to 0 for an account with no recorded failures.
     */
    public static int getGestureErrorCount() {
        String key = Constant.GESTURE_ERROR_COUNT_KEY + "$" + getAccountKeySuffix();
        return StoreUtil.getInt(key, 0);
    }

    /**
     * Unlike removeAccountKey, this is not scoped to an account; it delegates to
     * StoreUtil.clearStore.
     */
    public static void clearAll() {
        StoreUtil.clearStore();
    }

    /**
     * Takes a base key name and removes that setting for the current account only. A full key
     * passed here would get a second suffix.
     */
    public static void removeAccountKey(String accountKey) {
        String key = accountKey + "$" + getAccountKeySuffix();
        StoreUtil.remove(key);
    }

    public static void setPhoneCode(String phoneCode) {
        String key = Constant.PHONE_CODE_KEY;
        StoreUtil.putString(key, phoneCode);
    }

    public static void setInStealth(boolean inStealth) {
        String key = Constant.IN_STEALTH_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putBoolean(key, inStealth);
    }

    public static void setOpenLoginType(String openLoginType) {
        String key = Constant.OPEN_LOGIN_TYPE_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putString(key, openLoginType);
    }

    /**
     * phoneNo must be non-null, and getBytes uses the same platform charset as the decode in
     * getPhoneNo. Changing the number changes the suffix, so settings saved under the old number
     * remain stored but are no longer read.
     */
    public static void setPhoneNo(String phoneNo) {
        String key = Constant.PHONE_NO_KEY;
        String base64PhoneNo = Base64.encodeToString(phoneNo.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
        StoreUtil.putString(key, base64PhoneNo);
    }

    public static void setSetupRemindIgnored(boolean ignored) {
        String key = Constant.SETUP_REMIND_IGNORE_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putBoolean(key, ignored);
    }

    /**
     * This setter only writes true; the argument-free signature gives no way to clear the flag
     * here.
     */
    public static void setFingerChangeIgnored() {
        String key = Constant.FINGER_CHANGE_IGNORE_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putBoolean(key, true);
    }

    /**
     * FingerActivity passes null here when it resets the invalidated key.
     */
    public static void setFingerCode(String fingerCode) {
        String key = Constant.FINGER_CODE_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putString(key, fingerCode);
    }

    public static void setGestureCode(String gestureCode) {
        String key = Constant.GESTURE_CODE_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putString(key, gestureCode);
    }

    public static void setGestureErrorCount(int errorCount) {
        String key = Constant.GESTURE_ERROR_COUNT_KEY + "$" + getAccountKeySuffix();
        StoreUtil.putInt(key, errorCount);
    }
}
