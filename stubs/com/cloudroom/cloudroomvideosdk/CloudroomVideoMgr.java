// Stand-in for the Cloudroom video SDK and its server (not served here): login and meeting
// creation, answered through the registered CRMgrCallbacks on the main thread. The server takes
// any account that comes with an auth account and password. Called members only.
package com.cloudroom.cloudroomvideosdk;

import android.text.TextUtils;

import com.cloudroom.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.cloudroom.cloudroomvideosdk.model.LoginDat;
import com.cloudroom.cloudroomvideosdk.model.MeetInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudroomVideoMgr {

    private static final CloudroomVideoMgr INSTANCE = new CloudroomVideoMgr();

    private final List<CRMgrCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, MeetInfo> meetings = new HashMap<>();
    private final Random random = new Random();
    private String loginUserId;
    private int lastMeetId = 80000000;

    public static CloudroomVideoMgr getInstance() {
        return INSTANCE;
    }

    void reset() {
        callbacks.clear();
        meetings.clear();
        loginUserId = null;
    }

    String getLoginUserId() {
        return loginUserId;
    }

    MeetInfo findMeeting(int meetId) {
        return meetings.get(meetId);
    }

    public void registerCallback(CRMgrCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(CRMgrCallback callback) {
        callbacks.remove(callback);
    }

    public void login(LoginDat dat) {
        CloudroomVideoSDK sdk = CloudroomVideoSDK.getInstance();
        sdk.log("login " + dat.privAcnt);
        sdk.post(() -> {
            CRVIDEOSDK_ERR_DEF err = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
            if (loginUserId != null) {
                err = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_LOGINSTATE_ERROR;
            } else if (sdk.context == null || TextUtils.isEmpty(sdk.serverAddr) || TextUtils.isEmpty(dat.privAcnt)
                    || TextUtils.isEmpty(dat.authAcnt) || TextUtils.isEmpty(dat.authPswd)) {
                err = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_AUTH_ERROR;
            } else {
                loginUserId = dat.privAcnt;
            }
            for (CRMgrCallback callback : callbacks) {
                if (err == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
                    callback.loginSuccess(dat.privAcnt, dat.nickName);
                } else {
                    callback.loginFail(err, dat.nickName);
                }
            }
        });
    }

    public void logout() {
        loginUserId = null;
    }

    /** The server answers the meeting list through a callback no caller listens to: nothing to deliver. */
    public void getMeetings() {
    }

    public void createMeeting(String subject, boolean hasPassword, String cookie) {
        CloudroomVideoSDK.getInstance().post(() -> {
            MeetInfo meet = null;
            if (loginUserId != null) {
                meet = new MeetInfo();
                meet.ID = ++lastMeetId;
                meet.pswd = hasPassword ? String.valueOf(100000 + random.nextInt(900000)) : "";
                meetings.put(meet.ID, meet);
            }
            for (CRMgrCallback callback : callbacks) {
                if (meet != null) {
                    callback.createMeetingSuccess(meet, cookie);
                } else {
                    callback.createMeetingFail(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOT_LOGIN, cookie);
                }
            }
        });
    }
}
