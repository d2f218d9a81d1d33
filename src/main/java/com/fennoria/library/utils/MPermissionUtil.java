/*
 * Runtime permission helpers. getDeniedPermissions filters a permission array down to the ones not
 * yet granted, and checkPermissionsGranted asks whether that list is empty.
 * verifyPermissionResults judges the int array that a permission request returns.
 * openPermissionSettings sends the user to this app's system details page so permissions can be
 * granted by hand.
 */
package com.fennoria.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MPermissionUtil {

    private MPermissionUtil() {
    }

    /**
     * 权限是否全部已授权
     */
    public static boolean checkPermissionsGranted(Context context, String[] permissions) {
        return getDeniedPermissions(context, permissions).isEmpty();
    }

    /**
     * 未授权的权限
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        // The output keeps the order of the input array. A denied permission that appears twice is
        // listed twice. An empty array yields an empty list, so checkPermissionsGranted reports
        // true.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * 申请结果是否全部授权；结果为空（申请被中断）视为未授权
     */
    public static boolean verifyPermissionResults(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 打开本应用的详情设置页
     */
    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
