// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class VideoCfg {
    public int fps;
    public int maxbps;
    public int minQuality;
    public int maxQuality;
    public Size size;
}
