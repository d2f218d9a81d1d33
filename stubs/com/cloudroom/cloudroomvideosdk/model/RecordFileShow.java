// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class RecordFileShow {
    /** bare file name, without its folder */
    public String fileName;
}
