// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public enum CRVIDEOSDK_ERR_DEF {
    CRVIDEOSDK_NOERR, CRVIDEOSDK_LOGINSTATE_ERROR, CRVIDEOSDK_AUTH_ERROR, CRVIDEOSDK_NOT_LOGIN,
    CRVIDEOSDK_MEET_NOT_EXIST, CRVIDEOSDK_MIXER_ERROR, CRVIDEOSDK_FILE_ERROR
}
