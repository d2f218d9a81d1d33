// Stand-in for the Cloudroom video SDK and its server (not served here): model type, called members only.
package com.cloudroom.cloudroomvideosdk.model;

public class SdkInitDat {
    public boolean noCall;
    public boolean noQueue;
    public boolean showSDKLogConsole;
    public String sdkDatSavePath;
}
