// Stand-in for the Cloudroom video SDK (not served here): the video view is a plain View that
// keeps the video it is bound to.
package com.cloudroom.cloudroomvideosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cloudroom.cloudroomvideosdk.model.UsrVideoId;

public class VideoUIView extends View {

    private UsrVideoId usrVideoId;

    public VideoUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsrVideoId(UsrVideoId usrVideoId) {
        this.usrVideoId = usrVideoId;
    }
}
