/*
 * Callers open the driver with a SurfaceHolder, call startPreview, then request single preview
 * frames or a picture. closeDriver releases the camera and clears the previewing flag, so the
 * cycle can start again.
 */
package com.garnoren.cbiIntbank.cardscan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.fennoria.library.utils.DeviceUtils;

import java.io.IOException;

/**
 * Holds the back camera for the bank-card page: preview on the page's holder, one-shot preview
 * frames, the picture, and the card-shaped framing rect that the overlay draws and the crop uses.
 */
public final class CameraManager {

    /** ID-1 card, 85.6 x 54 mm. */
    private static final int CARD_WIDTH = 856;
    private static final int CARD_HEIGHT = 540;

    private final Context context;
    private Camera camera;
    /**
     * Tracks whether startPreview has run since the last stop or close. This makes start and stop
     * idempotent, and frame requests are ignored while no preview runs.
     */
    private boolean previewing;
    private Rect framingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    /** Opens the back camera (once) in portrait and shows its preview on the holder. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // When a camera is already held, a second call only re-applies the orientation and moves
        // the preview to the new holder.
        if (camera == null) {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera, and that case is
            // reported as an IOException like a holder failure.
            if (camera == null) throw new IOException("no back camera");
        }
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // The camera is released before rethrowing, so a failed open leaves isOpen false.
            closeDriver();
            throw e;
        }
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void closeDriver() {
        if (camera == null) return;
        camera.release();
        camera = null;
        previewing = false;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to the handler as message {@code what} with the frame bytes. */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            // A one-shot callback fires for one frame only, so the receiver must call again for
            // each further frame. The raw frame bytes travel as the message obj.
            camera.setOneShotPreviewCallback((data, cam) -> handler.obtainMessage(what, data).sendToTarget());
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) camera.takePicture(null, null, callback);
    }

    /**
     * A card-shaped rect, 9/10 of the screen across (or 9/10 of its height, when that is smaller),
     * centred on the screen, in screen pixels. Null while the camera is not open.
     */
    public Rect getFramingRect() {
        if (camera == null) return null;
        // Computed on the first call while the camera is open. closeDriver leaves it set, so later
        // opens reuse it.
        if (framingRect == null) {
            Point screen = DeviceUtils.getScreenSize(context);
            // Integer math. For a 1080x1920 screen: min(972, 1728*856/540 = 2739) = 972, height
            // 972*540/856 = 613, left 54, top 653, so the rect is (54, 653, 1026, 1266).
            int width = Math.min(screen.x * 9 / 10, screen.y * 9 / 10 * CARD_WIDTH / CARD_HEIGHT);
            int height = width * CARD_HEIGHT / CARD_WIDTH;
            int left = (screen.x - width) / 2;
            int top = (screen.y - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }
}
