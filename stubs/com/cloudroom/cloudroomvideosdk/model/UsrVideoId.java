// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class UsrVideoId {
    public String userId;
    public short videoID;

    public UsrVideoId(String userId, short videoID) {
        this.userId = userId;
        this.videoID = videoID;
    }
}
