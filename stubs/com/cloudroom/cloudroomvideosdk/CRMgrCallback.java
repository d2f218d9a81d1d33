// Stand-in for the Cloudroom video SDK (not served here): the answers of its server to
// CloudroomVideoMgr, delivered on the main thread. Called members only.
package com.cloudroom.cloudroomvideosdk;

import com.cloudroom.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.cloudroom.cloudroomvideosdk.model.MeetInfo;

public class CRMgrCallback {

    public void loginSuccess(String usrID, String cookie) {
    }

    public void loginFail(CRVIDEOSDK_ERR_DEF sdkErr, String cookie) {
    }

    public void createMeetingSuccess(MeetInfo meetInfo, String cookie) {
    }

    public void createMeetingFail(CRVIDEOSDK_ERR_DEF sdkErr, String cookie) {
    }
}
