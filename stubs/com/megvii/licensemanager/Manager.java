/*
 * Stand-in for the Megvii licence manager (com.megvii.licensemanager.Manager), a client of the
 * vendor's licence server. The server is not served here: the stand-in always refuses, so no
 * licence reaches the registered licence managers.
 */
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;

import com.megvii.livenessdetection.LivenessLicenseManager;

public class Manager {

    public Manager(Context context) {
    }

    public void registerLicenseManager(LivenessLicenseManager manager) {
    }

    public void takeLicenseFromNetwork(String uuid) {
        Log.w("Manager", "licence refused: " + uuid);
    }
}
