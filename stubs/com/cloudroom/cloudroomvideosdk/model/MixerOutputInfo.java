// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class MixerOutputInfo {
    public MIXER_OUTPUT_STATE state;
    public CRVIDEOSDK_ERR_DEF errCode = CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;

    public MixerOutputInfo(MIXER_OUTPUT_STATE state) {
        this.state = state;
    }
}
