// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public enum MIXER_VCONTENT_TYPE { MIXVTP_VIDEO, MIXVTP_PIC, MIXVTP_TIMESTAMP }
