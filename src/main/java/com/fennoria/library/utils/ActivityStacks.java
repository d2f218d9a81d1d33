/*
 * Static list of live activities, filled and emptied by BaseCompatActivity's lifecycle; finishAll
 * finishes every entry and empties the list.
 */
package com.fennoria.library.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录存活的页面
 */
public class ActivityStacks {

    private static final List<Activity> sActivities = new ArrayList<>();

    private ActivityStacks() {
    }

    public static void add(Activity activity) {
        sActivities.add(activity);
    }

    public static void remove(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * 关闭所有页面
     */
    public static void finishAll() {
        // Loops over a copy, so a removal during the loop cannot disturb it.
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at once, so the later remove calls from onDestroy find nothing to remove.
        sActivities.clear();
    }
}
