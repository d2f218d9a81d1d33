// Stand-in for the Cloudroom video SDK and its server (not served here). Set up by App; the
// server's answers are posted on the main thread. With its log open the SDK appends its log to
// CloudroomVideoSDK.log in the init data's save path. Called members only.
package com.cloudroom.cloudroomvideosdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cloudroom.cloudroomvideosdk.model.SdkInitDat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CloudroomVideoSDK {

    private static final CloudroomVideoSDK INSTANCE = new CloudroomVideoSDK();

    Context context;
    String serverAddr;
    private SdkInitDat initDat;
    private boolean logOpen = true;

    public static CloudroomVideoSDK getInstance() {
        return INSTANCE;
    }

    public String GetCloudroomVideoSDKVer() {
        return "stand-in 1.0";
    }

    public void setLogOpen(boolean open) {
        logOpen = open;
    }

    /** A fresh start: no login, meeting, device or mixer survives it. */
    public void init(Context context, SdkInitDat initDat) {
        this.context = context.getApplicationContext();
        this.initDat = initDat;
        serverAddr = null;
        CloudroomVideoMgr.getInstance().reset();
        CloudroomVideoMeeting.getInstance().reset();
        log("init");
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
        log("server " + serverAddr);
    }

    void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    void log(String line) {
        if (!logOpen || initDat == null || initDat.sdkDatSavePath == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(initDat.sdkDatSavePath, "CloudroomVideoSDK.log"), true)) {
            writer.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
