// Stand-in for the Cloudroom video SDK (not served here): meeting, device and mixer events of
// CloudroomVideoMeeting, delivered on the main thread. Called members only.
package com.cloudroom.cloudroomvideosdk;

import com.cloudroom.cloudroomvideosdk.model.ASTATUS;
import com.cloudroom.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.cloudroom.cloudroomvideosdk.model.MixerOutputInfo;
import com.cloudroom.cloudroomvideosdk.model.VSTATUS;

public class CRMeetingCallback {

    public void enterMeetingRslt(CRVIDEOSDK_ERR_DEF code) {
    }

    public void videoStatusChanged(String userID, VSTATUS oldStatus, VSTATUS newStatus) {
    }

    public void audioStatusChanged(String userID, ASTATUS oldStatus, ASTATUS newStatus) {
    }

    public void locMixerOutputInfo(String mixerID, String nameOrUrl, MixerOutputInfo outputInfo) {
    }
}
