/*
 * Lists the quick-login kinds; FingerActivity saves GESTURE's name() through setOpenLoginType.
 */
package com.garnoren.cbiIntbank.quicklogin.config;

// 快捷登录开启的类型
public enum OpenType {
    TOUCH_ID,
    FACE_ID,
    GESTURE
}
