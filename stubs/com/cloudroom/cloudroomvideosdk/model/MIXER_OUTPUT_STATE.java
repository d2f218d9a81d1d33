// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public enum MIXER_OUTPUT_STATE { OUTPUT_RUNNING, OUTPUT_STOPPED, OUTPUT_ERR }
