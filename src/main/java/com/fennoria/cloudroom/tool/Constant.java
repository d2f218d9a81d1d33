package com.fennoria.cloudroom.tool;

/**
 * 云屋SDK登录常量
 */
public class Constant {

    /**
     * 云屋SDK鉴权密码（由云屋分配）
     */
    public static final String AUTH_PASSWORD = "YOUR_CLOUDROOM_AUTH_PASSWORD";
}
