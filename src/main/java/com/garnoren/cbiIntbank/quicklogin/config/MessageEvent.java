/*
 * Carries a result code for the event bus plus an optional detail string; the single-argument
 * constructor leaves detail null. FingerActivity puts the stored fingerprint credential in detail
 * with code 200.
 */
package com.garnoren.cbiIntbank.quicklogin.config;

import com.fennoria.library.base.BaseMessageEvent;

public class MessageEvent extends BaseMessageEvent {

    private final int code;

    private final String detail;

    public MessageEvent(int code) {
        this.code = code;
        this.detail = null;
    }

    public String getDetail() {
        return detail;
    }

    public int getCode() {
        return code;
    }

    public MessageEvent(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

}
