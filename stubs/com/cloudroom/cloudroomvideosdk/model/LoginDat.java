// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class LoginDat {
    public String privAcnt;
    public String nickName;
    public String authAcnt;
    public String authPswd;
}
