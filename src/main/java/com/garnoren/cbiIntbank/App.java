/*
 * Application entry point that keeps a static reference to itself for self(). On each process
 * start it initializes the Cloudroom video SDK with calling, queueing and SDK logging turned off.
 * It then sets up StoreUtil and installs a default EventBus backed by the precomputed subscriber
 * index.
 */
package com.garnoren.cbiIntbank;

import android.app.Application;

import com.fennoria.cloudroom.tool.Tools;
import com.fennoria.cloudroom.tool.VideoSDKHelper;
import com.fennoria.library.utils.IDUtil;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.StoreUtil;
import com.cloudroom.cloudroomvideosdk.CloudroomVideoSDK;
import com.cloudroom.cloudroomvideosdk.model.SdkInitDat;

import io.dcloud.application.DCloudApplication;

import org.greenrobot.eventbus.EventBus;

public class App extends DCloudApplication {

    private static App sINSTANCE;

    public static Application self() {
        return sINSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init helpers run, so self() already returns this instance while they
        // run.
        sINSTANCE = this;
        initCloudroomSdk();
        quickLoginConfig();
    }

    private void initCloudroomSdk(){
        VideoSDKHelper.getInstance().init(this);
        LLog.logDebug("CloudroomVideoSDK: " + CloudroomVideoSDK.getInstance().GetCloudroomVideoSDKVer());
        LLog.logDebug("densityDpi: " + getResources().getDisplayMetrics().densityDpi);

        SdkInitDat initDat = new SdkInitDat();
        initDat.noCall = true;
        initDat.noQueue = true;
        initDat.showSDKLogConsole = false;
        initDat.sdkDatSavePath = Tools.getSdkSavePath(this);
        // Logging is closed before init, so the SDK also starts with logs off.
        CloudroomVideoSDK.getInstance().setLogOpen(false);
        CloudroomVideoSDK.getInstance().init(this, initDat);
    }

    private void quickLoginConfig(){
        StoreUtil.init(this);
        // installDefaultEventBus sets the bus returned by EventBus.getDefault() and throws if a
        // default already exists, so it must run once and before any getDefault() call.
        EventBus.builder().addIndex(new EventBusIndexSubscriber()).installDefaultEventBus();
        LLog.logDebug("deviceID: " + IDUtil.getDeviceId(this));
    }

}
