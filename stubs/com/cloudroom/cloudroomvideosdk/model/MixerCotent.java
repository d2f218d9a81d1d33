// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

import android.graphics.Rect;

/** One item of a mixed frame: a picture resource, a user's camera, or the timestamp. */
public class MixerCotent {
    public MIXER_VCONTENT_TYPE type;
    public Rect rect;
    public boolean bKeepAspectRatio;
    /** picture resource id (MIXVTP_PIC) */
    public String resId;
    /** camera (MIXVTP_VIDEO) */
    public UsrVideoId videoId;

    public MixerCotent(MIXER_VCONTENT_TYPE type, Rect rect) {
        this.type = type;
        this.rect = rect;
    }

    public static MixerCotent createPicContent(String resId, Rect rect) {
        MixerCotent content = new MixerCotent(MIXER_VCONTENT_TYPE.MIXVTP_PIC, rect);
        content.resId = resId;
        return content;
    }

    public static MixerCotent createVideoContent(String userId, UsrVideoId videoId, Rect rect) {
        MixerCotent content = new MixerCotent(MIXER_VCONTENT_TYPE.MIXVTP_VIDEO, rect);
        content.videoId = videoId;
        return content;
    }
}
