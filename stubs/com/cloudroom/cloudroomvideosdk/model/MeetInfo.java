// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class MeetInfo {
    public int ID;
    public String pswd;
}
