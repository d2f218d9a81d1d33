// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class MixerCfg {
    public int defaultQP;
    public int frameRate;
    public int bitRate;
    public int gop;
    public Size dstResolution;
}
