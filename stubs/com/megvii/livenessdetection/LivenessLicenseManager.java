/*
 * Stand-in for the Megvii liveness licence holder (com.megvii.livenessdetection.LivenessLicenseManager).
 * The licence server stand-in always refuses, so no licence is ever cached.
 */
package com.megvii.livenessdetection;

import android.content.Context;

public class LivenessLicenseManager {

    public LivenessLicenseManager(Context context) {
    }

    /** Expiry of the cached licence, > 0 while one is held; none is ever granted here. */
    public long checkCachedLicense() {
        return 0;
    }
}
