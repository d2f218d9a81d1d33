/*
 * One shared fixed pool of two daemon threads named "camera-pool". Tasks beyond two wait in an
 * unbounded queue, and the daemon threads never keep the JVM running at exit.
 */
package com.garnoren.cbiIntbank.cardscan.camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the camera page's photo work (decode, rotate, save) off the main thread.
 */
public final class CameraThreadPool {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "camera-pool");
        thread.setDaemon(true);
        return thread;
    });

    private CameraThreadPool() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
