// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class UsrVideoInfo {
    public short videoID;
    public String videoName;

    public UsrVideoInfo(short videoID, String videoName) {
        this.videoID = videoID;
        this.videoName = videoName;
    }
}
