// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class MixerOutPutCfg {
    public MIXER_OUTPUT_TYPE type;
    public String fileName;
    public int encryptType;
}
